/*
 * Renders each entry of a share-target list as a row with an app label and icon taken from the
 * package manager. Every item must be a ResolveInfo. One specific package is shown with a fixed
 * label and a bundled logo instead of its own label and icon.
 */
package hdn.android.countdown.share;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hdn.android.countdown.R;

public class ShareIntentListAdapter extends ArrayAdapter {

  Activity context;
  Object[] items;
  boolean[] arrows;
  int layoutId;

  public ShareIntentListAdapter(Activity context, int resource, Object[] objects) {
    super(context, resource, objects);
    this.context = context;
    this.items = objects;
    this.layoutId = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = context.getLayoutInflater();
    // A new row is inflated for every position from the layout given to the constructor, and that
    // layout must contain textView1 and imageView1.
    View item = inflater.inflate(layoutId, null);
    ResolveInfo ri = (ResolveInfo)items[position];

    TextView appName = (TextView)item.findViewById(R.id.textView1);
    ImageView icon = (ImageView)item.findViewById(R.id.imageView1);
    if ("com.facebook.katana".equals(ri.activityInfo.packageName)) {
      appName.setText("Facebook");
      icon.setImageResource(R.drawable.fb_logo_blue);
    }
    else {
      appName.setText(ri.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
      icon.setImageDrawable(ri.activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
    }

    return(item);
  }
}
