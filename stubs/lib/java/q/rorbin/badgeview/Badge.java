// Stand-in for BadgeView (q.rorbin.badgeview, not served): a badge shown on a target view; number -1 is a
// plain dot, 0 hides it.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View target);

    Badge setBadgeNumber(int number);

    int getBadgeNumber();

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);
}
