// Stand-in for ShowCaseView (smartdevelop.ir.eram.showcaseviewlib, not served): told, with the target
// view, when a guide has closed.
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    void onDismiss(View view);
}
