/*
 * Tests the Grade screen under Robolectric through GradeLauncher's helpers: each test stores an
 * account in the "user" preferences, and where needed a grade.json cache or a missing network,
 * then opens Grade, which waits until loading has ended, and checks table rows, empty markers,
 * selectors, toasts and whether the query button is enabled. Tests that need answers start
 * EclassServer on a free port with stubs/server/eclass/grades.txt, or a small inline HttpServer,
 * kept in server so stopServer can stop it after each test. Whatever a test stores is written
 * before open(), since the checks concern what Grade finds when it starts.
 */
package com.daldatro.cgk.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import eclass.EclassServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static com.daldatro.cgk.tool.GradeLauncher.await;
import static com.daldatro.cgk.tool.GradeLauncher.open;
import static com.daldatro.cgk.tool.GradeLauncher.rows;
import static com.daldatro.cgk.tool.GradeLauncher.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GradeTest {
    /**
     * One first-exam row with an empty grade_re, which shows as the blank fourth cell in
     * Physics|58|61||4, and a retake table with count 0 that should leave the retake table empty
     * with its marker shown.
     */
    private static final String CACHE = "{\"code\":\"100\",\"grade_begin\":{\"count\":1,\"data\":[{\"name\":\"Physics\",\"grade\":\"58\","
            + "\"grade_make\":\"61\",\"grade_re\":\"\",\"credit\":\"4\"}]},\"grade_re\":{\"count\":0,\"data\":[]}}";
    /**
     * Null unless the test started a server, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void login(String password) throws IOException {
        // Port 0 lets the system pick a free port, read back from the server address; the relative
        // data path resolves against the working directory, so the tests must run from the project
        // root.
        server = EclassServer.start(0, Paths.get("stubs/server/eclass/grades.txt"));
        account("http://127.0.0.1:" + server.getAddress().getPort(), password);
    }

    /**
     * EclassServer matches username and password against its user records and answers code -1 when
     * none matches, which wrongPasswordIsALoginError relies on with the password wrong.
     */
    private static void account(String url, String password) {
        user().putString("server", url).putString("username", "20190001").putString("password", password)
                .putString("nj", "2019").putString("xn", "2020-2021").putString("xq", "1").commit();
    }

    private static void cache(String json) throws IOException {
        // Writes into the app's files directory, the same place
        // openWithoutCacheFetchesAndSavesGrades reads grade.json back from through getFilesDir.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("grade.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes());
        }
    }

    private static void noNetwork() {
        // A null active network makes the ConnectivityManager report no connection at all.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void cacheFillsBothTablesWithoutNetwork() throws IOException {
        noNetwork();
        cache(CACHE);
        Grade grade = open();
        assertEquals(List.of("Physics|58|61||4"), rows(grade, R.id.grade_table_begin));
        assertEquals(View.INVISIBLE, grade.findViewById(R.id.grade_table_begin_empty).getVisibility());
        assertEquals(List.of(), rows(grade, R.id.grade_table_re));
        assertEquals(View.VISIBLE, grade.findViewById(R.id.grade_table_re_empty).getVisibility());
        // Unlike noNetworkToastsAndEndsLoading, which has no cache, a readable cache here leaves
        // no toast despite the missing network.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheThatIsNoGradeAnswerIsADataFailure() throws IOException {
        // Only the cache is set up: no account is stored, and the network is left as Robolectric
        // provides it.
        cache("{\"code\":\"-1\"}");
        open();
        assertEquals(string(R.string.text_data_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectorsRunFromEnrolmentToCurrentYear() {
        noNetwork();
        // With nj 2019 and xn 2020-2021 stored, the year selector should hold exactly 2019-2020
        // and 2020-2021, with the stored xn and xq preselected.
        user().putString("nj", "2019").putString("xn", "2020-2021").putString("xq", "2").commit();
        Grade grade = open();
        Spinner year = grade.findViewById(R.id.grade_year);
        assertEquals(2, year.getCount());
        assertEquals("2019-2020", year.getItemAtPosition(0));
        assertEquals("2020-2021", year.getSelectedItem());
        assertEquals("2", ((Spinner) grade.findViewById(R.id.grade_term)).getSelectedItem());
    }

    @Test
    public void noNetworkToastsAndEndsLoading() {
        noNetwork();
        Grade grade = open();
        assertEquals(string(R.string.text_check_network), ShadowToast.getTextOfLatestToast());
        // The button being enabled again shows loading has ended even though nothing was fetched.
        assertTrue(grade.findViewById(R.id.grade_action).isEnabled());
    }

    @Test
    public void backClosesTheScreen() {
        noNetwork();
        Grade grade = open();
        grade.findViewById(R.id.grade_back).performClick();
        assertTrue(grade.isFinishing());
    }

    @Test
    public void openWithoutCacheFetchesAndSavesGrades() throws IOException {
        // No cache file is written, so the grades shown can only have come from the server.
        login("secret");
        Grade grade = open();
        assertEquals(List.of("Data Structures|76|||4"), rows(grade, R.id.grade_table_begin));
        assertEquals(View.VISIBLE, grade.findViewById(R.id.grade_table_re_empty).getVisibility());
        String saved = new String(Files.readAllBytes(new File(grade.getFilesDir(), "grade.json").toPath()));
        assertTrue(saved.contains("Data Structures"));
    }

    @Test
    public void queryFetchesThePickedYearAndTerm() throws IOException {
        login("secret");
        cache(CACHE);
        Grade grade = open();
        Spinner year = grade.findViewById(R.id.grade_year);
        Spinner term = grade.findViewById(R.id.grade_term);
        View action = grade.findViewById(R.id.grade_action);
        // With nj 2019, year position 0 is 2019-2020; term position 1 is the selector's second
        // entry.
        year.setSelection(0);
        term.setSelection(1);
        action.performClick();
        // Checked before await, while the query is still running: the button and both selectors
        // stay disabled until it ends.
        assertFalse(action.isEnabled() || year.isEnabled() || term.isEnabled());
        await(grade);
        assertEquals(List.of("Linear Algebra|90|||3"), rows(grade, R.id.grade_table_begin));
        assertEquals(List.of("Physical Education|70"), rows(grade, R.id.grade_table_re));
        term.setSelection(0);
        action.performClick();
        await(grade);
        // Cells follow the server's begin fields, name, grade, grade_make, grade_re and credit, so
        // 58||61 is an empty grade_make and a grade_re of 61; retake rows carry only name and
        // grade.
        assertEquals(Arrays.asList("Advanced Mathematics|58||61|5", "College English|82|||3"), rows(grade, R.id.grade_table_begin));
        assertEquals(List.of("Advanced Mathematics|61"), rows(grade, R.id.grade_table_re));
    }

    @Test
    public void wrongPasswordIsALoginError() throws IOException {
        login("wrong");
        Grade grade = open();
        assertEquals(string(R.string.text_login_error), ShadowToast.getTextOfLatestToast());
        assertTrue(grade.findViewById(R.id.grade_action).isEnabled());
    }

    @Test
    public void refusedConnectionIsANetworkFailure() throws IOException {
        int port;
        // Closing the socket frees a port that nothing listens on, so the connection should be
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        account("http://127.0.0.1:" + port, "secret");
        open();
        assertEquals(string(R.string.text_network_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getInfoRefusalsShowTheirToasts() throws IOException {
        // A one-element array lets the handler lambda, which can only capture effectively final
        // variables, see the code changed between the two opens.
        String[] code = {"-121"};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in login.php gets a success with tokens; every other request,
            // getInfo included, gets only code[0].
            byte[] body = (exchange.getRequestURI().getPath().endsWith("login.php")
                    ? "{\"code\":\"100\",\"CASTGC\":\"c\",\"JSESSIONID\":\"j\"}" : "{\"code\":\"" + code[0] + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        account("http://127.0.0.1:" + server.getAddress().getPort(), "secret");
        open();
        assertEquals(string(R.string.text_data_failure), ShadowToast.getTextOfLatestToast());
        code[0] = "-131";
        // A second activity is built against the same server and preferences; only the answered
        // code differs.
        Grade grade = open();
        assertEquals(string(R.string.text_data_update), ShadowToast.getTextOfLatestToast());
        assertTrue(grade.findViewById(R.id.grade_action).isEnabled());
    }
}
