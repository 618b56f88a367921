// Stand-in for ShowCaseView (smartdevelop.ir.eram.showcaseviewlib, not served): what closes the guide
// (selfView: a tap on the message box).
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    selfView
}
