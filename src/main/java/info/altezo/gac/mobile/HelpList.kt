package info.altezo.gac.mobile

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class HelpList : ListPreference {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    constructor(context: Context) : super(context) {}

     /**
      * onClick is overridden with an empty body, so tapping an entry opens nothing.
      */
     override fun onClick() {}
}
