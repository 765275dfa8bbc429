// The start: opens Grade under Robolectric with the "user" preferences given as -D properties, waits until loading
// has ended and prints the screen. Its name keeps it out of a plain mvn test; the README gives its command.
package com.daldatro.cgk.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GradeLauncher {
    @Test
    public void start() {
        SharedPreferences.Editor user = user();
        // A key whose -D property isn't set is left as the preferences already hold it, not
        // cleared, so a run can override just one value such as xq.
        for (String key : new String[]{"server", "username", "password", "nj", "xn", "xq"}) {
            if (System.getProperty(key) != null) user.putString(key, System.getProperty(key));
        }
        // commit writes at once rather than in the background, so the values are stored before
        // open() starts Grade.
        user.commit();
        Grade grade = open();
        System.out.println("year " + ((Spinner) grade.findViewById(R.id.grade_year)).getSelectedItem()
                + ", term " + ((Spinner) grade.findViewById(R.id.grade_term)).getSelectedItem());
        print(grade, "first exam", R.id.grade_table_begin, R.id.grade_table_begin_empty);
        print(grade, "retake", R.id.grade_table_re, R.id.grade_table_re_empty);
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(Grade grade, String title, int table, int empty) {
        // The marker's state is printed on its own line because an empty table prints no row lines
        // at all.
        System.out.println(title + (grade.findViewById(empty).getVisibility() == View.VISIBLE ? " (empty marker shown)" : ""));
        for (String row : rows(grade, table)) System.out.println("  " + row);
    }

    /**
     * GradeTest uses this too; callers must commit the returned editor before open() for Grade to
     * see the values.
     */
    static SharedPreferences.Editor user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
    }

    static Grade open() {
        // setup() takes the activity through create, start and resume, and only then does await
        // wait for its loading.
        Grade grade = Robolectric.buildActivity(Grade.class).setup().get();
        await(grade);
        return grade;
    }

    /** Runs the main looper until the refresh indicator stops, 15 s at the most. */
    static void await(Grade grade) {
        SwipeRefreshLayout refresh = grade.findViewById(R.id.grade_refresh);
        // The deadline is checked only after a pass, so the looper is idled at least once, and a
        // time-out returns silently with the indicator still on.
        long end = System.currentTimeMillis() + 15000;
        do {
            // Runs everything queued on the main looper, so the refresh state is read only after
            // that queued work has run.
            shadowOf(Looper.getMainLooper()).idle();
            if (!refresh.isRefreshing()) return;
            try {
                // The pause lets other threads progress before the next idle; an interrupt ends
                // the wait early.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The rows of a table, each its cells joined by |. */
    static List<String> rows(Grade grade, int table) {
        List<String> rows = new ArrayList<>();
        ViewGroup layout = grade.findViewById(table);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each child must be a row ViewGroup holding only TextViews, or a cast throws; cells
            // Physics, 58, 61, an empty one and 4 give Physics|58|61||4.
            ViewGroup row = (ViewGroup) layout.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) cells.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(String.join("|", cells));
        }
        return rows;
    }
}
