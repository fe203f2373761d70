package unnamed;

/**
 * Concrete subclass that adds no members to BaseFragment3.
 */
public final class ContentFragment extends BaseFragment3 {
}
