/*
 * Defines a settings entry with a title, a summary and an enabled state, plus a basic immutable
 * implementation that reports itself as always enabled.
 */
package app.util;

public interface SettingItem {

    public boolean isEnabled();
    public CharSequence getTitle();
    public CharSequence getSummary();

    class SimpleSettingItem implements SettingItem {
        private final CharSequence title;
        private final CharSequence summary;
        private final int flags;

        /**
         * The public constructor passes a flags value of 0; only code in this package can use the
         * three-argument constructor to pass other flags.
         */
        public SimpleSettingItem(CharSequence title, CharSequence summary) {
            this(title, summary, 0);
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public CharSequence getSummary() {
            return summary;
        }

        SimpleSettingItem(CharSequence title, CharSequence summary, int flags) {
            this.title = title;
            this.summary = summary;
            this.flags = flags;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
