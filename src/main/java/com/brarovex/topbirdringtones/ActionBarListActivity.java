/*
 * Abstract AndromoActivity base whose subclasses must handle adapter-view item clicks.
 */
package com.brarovex.topbirdringtones;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
