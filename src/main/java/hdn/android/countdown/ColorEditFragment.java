/*
 * Hosts a colour picker with an alpha slider; its starting colour and change listener are set on
 * the fragment and pushed into a new picker by onCreateView. onDestroyView reads the picker's
 * colour back into the field, so a recreated view resumes from the last choice. setColor only
 * affects the next view that is created.
 */
package hdn.android.countdown;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

public class ColorEditFragment extends Fragment {

    private ColorPickerView colorPickerView;
    private ColorPickerView.OnColorChangedListener colorChangeListener;
    private int color;

    public void setColorChangeListener(ColorPickerView.OnColorChangedListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        colorPickerView = new ColorPickerView(inflater.getContext());
        colorPickerView.setAlphaSliderVisible(true);
        colorPickerView.setColor(color);
        colorPickerView.setOnColorChangedListener(colorChangeListener);
        return colorPickerView;
    }

    @Override
    public void onDestroyView() {
        color = colorPickerView.getColor();
        colorPickerView = null;
        super.onDestroyView();
    }
}
