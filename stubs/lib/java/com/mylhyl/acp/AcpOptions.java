// Stand-in for Acp (com.mylhyl.acp, not served): the permissions to ask for and the texts of the
// rationale and denied dialogs.
package com.mylhyl.acp;

public class AcpOptions {
    String[] permissions;
    String rationalMessage;
    String rationalBtn;
    String deniedMessage;
    String deniedCloseBtn;
    String deniedSettingBtn;

    public static class Builder {
        private final AcpOptions options = new AcpOptions();

        public Builder setPermissions(String... permissions) {
            options.permissions = permissions;
            return this;
        }

        public Builder setRationalMessage(String message) {
            options.rationalMessage = message;
            return this;
        }

        public Builder setRationalBtn(String text) {
            options.rationalBtn = text;
            return this;
        }

        public Builder setDeniedMessage(String message) {
            options.deniedMessage = message;
            return this;
        }

        public Builder setDeniedCloseBtn(String text) {
            options.deniedCloseBtn = text;
            return this;
        }

        public Builder setDeniedSettingBtn(String text) {
            options.deniedSettingBtn = text;
            return this;
        }

        public AcpOptions build() {
            return options;
        }
    }
}
