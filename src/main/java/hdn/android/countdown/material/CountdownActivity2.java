package hdn.android.countdown.material;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.ActivityStatusEvent;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.job.DownloadSharedEventJob;
import hdn.android.countdown.preference.EventEditActivity;
import hdn.android.countdown.share.ShareHelper;
import hdn.android.countdown.util.AppRater;

/**
 * Event detail: one page per stored event, opened at the event of the intent (extra EVENT_KEY, a
 * fncd://widget?docId= URI or a scanned share link ?id=). A share link not stored yet is downloaded;
 * the store then opens this screen again with the event.
 */
public class CountdownActivity2 extends AppCompatActivity {
    static final String TAG = CountdownActivity2.class.getName();

    private RecyclerViewPager pager;
    private EventsRecyclerPagerAdapter adapter;
    private int position;
    private String docId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        CountdownStore store = CountdownApplication.getInstance().getDatastore();
        adapter = new EventsRecyclerPagerAdapter(store.getEventList());
        pager = (RecyclerViewPager) findViewById(R.id.pager);
        pager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pager.setAdapter(adapter);
        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                showPage(newPosition);
            }
        });
        EventBus.getDefault().register(adapter);
        EventBus.getDefault().register(this);

        Event event = getIntent().getParcelableExtra(CountdownConstants.EVENT_KEY);
        Uri data = getIntent().getData();
        boolean downloading = false;
        if (event == null && data != null && data.isHierarchical()) {
            String id = data.getQueryParameter("docId");
            if (id != null) {
                event = store.getEventById(id);
            } else {
                id = data.getQueryParameter("id");
                event = id == null ? null : store.getEventByShareId(id);
                downloading = event == null && id != null;
                if (downloading) {
                    CountdownApplication.getInstance().getJobManager().addJob(new DownloadSharedEventJob(id));
                }
            }
        }
        // An event that is not in the list (deleted, unknown or none) ends the screen, unless its
        // share link is being downloaded.
        int start = adapter.getItemPosition(event);
        if (start == EventsRecyclerPagerAdapter.ITEM_NOT_FOUND && !downloading) {
            Log.d(TAG, "no event " + data);
            finish();
            return;
        }
        start = Math.max(start, 0);
        pager.scrollToPosition(start);
        showPage(start);
        AppRater.app_launched(this);
    }

    private void showPage(int newPosition) {
        position = newPosition;
        Event event = adapter.getItem(position);
        if (event != null) {
            docId = event.getDocId();
            setTitle(event.getEventName());
        }
        adapter.setCurrentPosition(position);
    }

    /**
     * The store posts EventListChanged (taken by the adapter) before this, so the page of the
     * shown event is looked up again in the new list.
     */
    public void onEventMainThread(EventDataChanged dataChanged) {
        if (TextUtils.equals(docId, dataChanged.event.getDocId())) {
            int newPosition = adapter.getItemPosition(docId);
            if (newPosition != EventsRecyclerPagerAdapter.ITEM_NOT_FOUND) {
                pager.scrollToPosition(newPosition);
                showPage(newPosition);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.countdown_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Event event = adapter.getItem(position);
        if (event == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.edit:
                Intent intent = new Intent(this, EventEditActivity.class);
                intent.putExtra(CountdownConstants.EVENT_KEY, (Parcelable) event);
                startActivity(intent);
                return true;
            case R.id.share:
                try {
                    Intent shareIntent = new ShareHelper(this, event).createShareIntent(event, null, null);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_label)));
                } catch (Exception e) {
                    Log.e(TAG, "share " + event.getDocId(), e);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().post(ActivityStatusEvent.RUNNING);
        adapter.startAnimation();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().post(ActivityStatusEvent.STOPPED);
        adapter.stopAnimation();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(adapter);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public int getCurrentPosition() {
        return position;
    }
}
