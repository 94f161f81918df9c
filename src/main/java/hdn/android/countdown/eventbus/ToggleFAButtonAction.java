package hdn.android.countdown.eventbus;

/**
 * Action holding an int visibility value; it overrides none of BaseAction's methods.
 */
public class ToggleFAButtonAction extends BaseAction {
	public static String TOGGLE_FAB = "TOGGLE_FAB";
	public final int visibility;
	
	public ToggleFAButtonAction(int visibility) {
		this.visibility = visibility;
	}
}
