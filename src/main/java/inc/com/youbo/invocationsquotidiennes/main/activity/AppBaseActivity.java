/*
 * Adds the Up arrow as soon as a subclass sets its layout, but only when the window actually has
 * an action bar.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

/** Base of the secondary screens: their action bar shows Up, which each handles as Back. */
public class AppBaseActivity extends MainActivity2 {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
