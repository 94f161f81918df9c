// Stand-in for the SmartFragmentStatePagerAdapter recipe class: a FragmentStatePagerAdapter base (the project only extends it).
package android.support.v4.app;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
