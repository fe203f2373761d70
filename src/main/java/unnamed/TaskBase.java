package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class TaskBase extends AppCompatActivity {
}
