/*
 * Holds the log tag and the intent action names for the in-app purchase activities, with each enum
 * constant carrying its action string.
 */
package com.galvivo.impl.iap;

public interface IAPConstants {
    public static final String TAG="HiveIAP";
    public interface Action {
        public static enum ACTIVITY_ACTION_NAME {
            PAYMENT_ACTION("com.galvivo.iap.action.PAYMENT"),
            PLAYSTORE_ACTION("com.galvivo.iap.action.PLAYSTORE"),
            LEBISTORE_ACTION("com.galvivo.iap.action.LEBISTORE"),
            ONESTORE_PRODUCTINFO_ACTION("com.galvivo.iap.action.ONESTORE_PRODUCTINFO"),
            ONESTORE_PURCHASE_ACTION("com.galvivo.iap.action.ONESTORE_PURCHASE");

            private String value;

            /**
             * The string given to each constant is stored through setValue, and getValue returns
             * it unchanged.
             */
            private ACTIVITY_ACTION_NAME(String value) {
                setValue(value);
            }

            public String getValue() {
                return value;
            }

            private void setValue(String value) {
                this.value = value;
            }
        }
    }
}
