package unnamed;

/**
 * The checked exception that ListActivity and SettingsActivity throw without declaring it.
 */
public class UndeclaredException extends Exception {
}
