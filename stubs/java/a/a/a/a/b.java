// Stand-in for the sectioned list library's row click listener, written for this project.
package a.a.a.a;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands a plain list's row click on to the sectioned form, as a click in section 0.
 */
public abstract class b implements AdapterView.OnItemClickListener {

    public abstract void a(AdapterView<?> parent, View view, int section, int position, long id);

    public abstract void a(AdapterView<?> parent, View view, int position, long id);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        a(parent, view, 0, position, id);
    }
}
