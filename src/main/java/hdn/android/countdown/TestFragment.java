/*
 * A test screen that registers itself on the default EventBus for the whole life of the fragment
 * and logs each PixabayResultEvent it receives. Its button steps a UnitView through the numbers 0
 * to 59, wrapping back to 0.
 */
package hdn.android.countdown;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.eventbus.PixabayResultEvent;
import hdn.android.countdown.view.UnitView;

import java.util.Random;

public class TestFragment extends Fragment implements View.OnClickListener {

    static final String className = TestFragment.class.getName();

    /**
     * Assigned in onCreate and not read again in this file.
     */
    CountdownApplication app;

    private LinearLayout contentLayout;
    private Button testButton;
    /**
     * Number of test-button presses, starting at 0. It only ever grows, and the display takes it
     * modulo 60.
     */
    int count;
    UnitView unitView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CountdownApplication) getActivity().getApplication();
        // Registered once here and unregistered in onDestroy, so events reach onEvent while the
        // fragment exists, however often its view is recreated.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test_fragment, container, false);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        testButton = (Button) view.findViewById(R.id.testBtn);
        testButton.setOnClickListener(this);

        Random rand = new Random();
        float density = getContext().getResources().getDisplayMetrics().density;
        unitView = (UnitView) view.findViewById(R.id.unitView);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Random random = new Random();
        switch (v.getId()) {
        case R.id.testBtn:
            // The value is shown before the count is incremented: the first press shows 0, the
            // 60th shows 59 and the 61st shows 0 again.
            unitView.setNum(count % 60);
            count++;
            break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(PixabayResultEvent event) {
        // Logs the hits of the result carried by the event, so a search reply can be checked in
        // the log.
        Log.d(className, "PixabayEvent"+event.getResult().getHits());
    }


}
