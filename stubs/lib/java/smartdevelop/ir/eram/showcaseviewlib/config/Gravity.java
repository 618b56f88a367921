// Stand-in for ShowCaseView (smartdevelop.ir.eram.showcaseviewlib, not served): where the message box
// sits across the target (centre: centred on the target).
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum Gravity {
    center
}
