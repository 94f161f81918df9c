package hdn.android.countdown.material;

import android.support.v7.app.AppCompatActivity;

/**
 * Event detail screen (issue 4 fills it in).
 */
public class CountdownActivity2 extends AppCompatActivity {
}
