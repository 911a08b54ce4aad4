package info.altezo.gac.mobile

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class HelpList : ListPreference {

    constructor(c: Context, a: AttributeSet) : super(c, a) {}

    constructor(c: Context, a: AttributeSet, i: Int) : super(c, a, i) {}

    constructor(c: Context, a: AttributeSet, i: Int, i2: Int) : super(c, a, i, i2) {}

    constructor(c: Context) : super(c) {}

     /**
      * onClick is overridden with an empty body, so tapping an entry opens nothing.
      */
     override fun onClick() {}
}
