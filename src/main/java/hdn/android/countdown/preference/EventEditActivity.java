package hdn.android.countdown.preference;

import android.support.v7.app.AppCompatActivity;

/**
 * Event editor screen hosting EventEditFragment (issue 3 fills it in).
 */
public class EventEditActivity extends AppCompatActivity {
}
