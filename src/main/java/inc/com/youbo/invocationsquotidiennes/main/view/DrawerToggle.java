/*
 * An ActionBarDrawerToggle with nothing added: it links the toolbar's navigation button to the
 * DrawerLayout and uses the two string resources as the open and close descriptions.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/** The drawer toggle of the toolbar screens. */
public class DrawerToggle extends ActionBarDrawerToggle {
    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                        int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
