/*
 * Inflates the import choice layout and opens ImportCalendarActivity when its importCalendar view
 * is clicked. onClick does not check which view was clicked, since only that one is wired to it.
 */
package hdn.android.countdown;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ImportSelectFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_select_fragment, container, false);
        view.findViewById(R.id.importCalendar).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getActivity(), ImportCalendarActivity.class));
    }
}
