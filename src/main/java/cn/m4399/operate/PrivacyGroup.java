/*
 * Holds the agreements a one-key login shows and the format text that names them, and checks that
 * the SIM carrier's own terms are among them. Each Privacy supplies a display name and colour.
 * OperatorPrivacy resolves both from the current Carrier and from resources each time it is asked.
 * NamedPrivacy keeps the fixed name, colour value and page url the game gave it.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.login.provider.Carrier;
import cn.m4399.operate.util.ResUtils;

/**
 * The agreements a one-key login asks the user to accept, and the text that names them: a format
 * with one placeholder for each privacy, in the order they are listed.
 */
public class PrivacyGroup {
    private final String format;
    private final Privacy[] privacies;

    /**
     * @param format the agreement text, or null for the default one, which names only the first
     *               privacy
     */
    public PrivacyGroup(String format, Privacy... privacies) {
        this.format = format;
        // The varargs array is stored as given. With no arguments it is empty, so
        // checkOperatorPrivacy reports the carrier terms as missing.
        this.privacies = privacies;
    }

    public Privacy[] getPrivacies() {
        return privacies;
    }

    public String getFormat() {
        return format;
    }

    /**
     * @return the default agreement text, used when no format was given
     */
    public int getFormatId() {
        // Looked up by name on every call and never reads the format field, so the caller decides
        // which of the two texts to use.
        return ResUtils.stringId("m4399_login_account_privacy_basic");
    }

    /**
     * The carriers require their own terms in the text.
     *
     * @return 0 when the carrier's terms are among the privacies, otherwise the id of the message
     * that says they are missing
     */
    public int checkOperatorPrivacy() {
        // The search ends at the first OperatorPrivacy; NamedPrivacy entries never count, however
        // many there are.
        for (Privacy privacy : privacies) {
            if (privacy instanceof OperatorPrivacy) {
                return 0;
            }
        }
        return ResUtils.stringId("m4399_login_error_privacy_operator");
    }

    public interface Privacy {
        String getName();

        /**
         * @return the colour of the name in the text, or 0 to keep the text's colour
         */
        int getColor();
    }

    /**
     * The terms of the SIM's carrier; its name follows the carrier.
     */
    public static class OperatorPrivacy implements Privacy {
        private final int colorRes;

        /**
         * @param colorRes the colour resource of the name, or 0
         */
        public OperatorPrivacy(int colorRes) {
            this.colorRes = colorRes;
        }

        @Override
        public String getName() {
            // Resolved on each call, so the name follows whichever carrier is current when the
            // text is built; a carrier with no privacy resource (id 0) gives an empty name.
            int name = Carrier.current().getPrivacyResId();
            return name == 0 ? "" : ResUtils.getString(name);
        }

        @Override
        public int getColor() {
            // colorRes is a resource id that is resolved to a colour value here, whereas
            // NamedPrivacy stores the colour value itself.
            return colorRes == 0 ? 0 : ResUtils.getColor(colorRes);
        }
    }

    /**
     * An agreement of the game's own, opened from its name.
     */
    public static class NamedPrivacy implements Privacy {
        private final String name;
        private final int color;
        private final String url;

        /**
         * @param color the colour value of the name, or 0
         */
        public NamedPrivacy(String name, int color, String url) {
            this.name = name;
            this.color = color;
            this.url = url;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getColor() {
            return color;
        }

        public String getUrl() {
            return url;
        }

        /**
         * @return the title of the page that shows the agreement
         */
        public String getTitle() {
            return getName();
        }
    }
}
