// Stand-in for thefinestartist utils content.Res: static resource look-ups over the context given to Base.initialize.
package com.thefinestartist.utils.content;

import com.thefinestartist.Base;

public class Res {
    public static String getString(int resId) {
        return Base.getContext().getString(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return Base.getContext().getResources().getDimensionPixelSize(resId);
    }
}
