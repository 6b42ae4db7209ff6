package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the program's screens: an AppCompat activity, so that the androidx dialogs work. */
public class BaseActivity extends AppCompatActivity {
}
