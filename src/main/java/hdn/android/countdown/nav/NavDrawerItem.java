/*
 * Builds one navigation drawer row by inflating the drawer menu item layout and filling in its
 * icon and title. The view is tagged with this object, so code that holds only the view can get
 * the item back. The badge text view is kept so the badge can be shown or hidden later.
 */
package hdn.android.countdown.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hdn.android.countdown.R;

public class NavDrawerItem {
    private TextView badgeView;
    private String title;
    private int icon;
    private View view;


    public NavDrawerItem(Context context, String title, int icon) {
        this.title = title;
        this.icon = icon;
        view = inflateItem(context, title, icon);
        view.setTag(this);
    }


    /**
     * Inflates with no parent. As a side effect it stores the badge view that showBadge and
     * hideBadge use.
     */
    private View inflateItem(Context context, String title, int icon){
        View result = LayoutInflater.from(context).inflate(R.layout.drawer_menu_item, null);
        ((ImageView)result.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) result.findViewById(R.id.title)).setText(title);
        badgeView = (TextView) result.findViewById(R.id.badge);
        return result;
    }



    public View getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * setTitle and setIcon change only the fields; the inflated view keeps the title and icon it
     * was built with.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void showBadge(String text) {
        if (badgeView != null) {
            badgeView.setText(text);
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    public void hideBadge() {
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
    }

}
