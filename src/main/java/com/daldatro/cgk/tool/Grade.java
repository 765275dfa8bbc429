/*
 * Shows two grade tables, either from a saved copy of the last good response or from a three-step
 * network exchange. getInfo posts the stored username and password to login.php. onGetCookieReturn
 * sends the two returned tokens to getInfo.php to get a session string. getGrade posts that
 * session, with the chosen year and term, to getGrade.php. OkHttp callbacks run off the main
 * thread and pass all view work through runOnUiThread, while onGradeLoad builds the tables and
 * rewrites grade.json; setLoadState marks the start and end of every fetch.
 */
package com.daldatro.cgk.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grade extends AppCompatActivity {
    private SwipeRefreshLayout grade_refresh;
    private SharedPreferences sharedPreferences;
    private Spinner grade_year;
    private Spinner grade_term;
    private LinearLayout grade_action;
    /**
     * Session string from getInfo.php. The empty string means none has been obtained in this
     * activity instance, and both refresh handlers test for exactly that to choose between a full
     * login and a direct grade request. It is never persisted, so every new instance starts empty.
     */
    private String session="";

    /**
     * The order of steps matters here. Preferences are opened before onUiLoad because the spinners
     * read nj, xn and xq from them. onUiLoad runs before any loading because setLoadState and
     * getGrade use the views it stores in fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grade);
        Window window = getWindow();
        // A translucent status bar lets the layout draw behind it; the check below then picks the
        // icon style for that bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        sharedPreferences = getSharedPreferences("user",MODE_PRIVATE);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23, hence the guard. In night mode
        // only LAYOUT_STABLE is set, which keeps light icons on a dark bar; otherwise the
        // light-status-bar flag asks for dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int currentNightMode = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        onUiLoad();
        // A saved grade.json, which only a successful onGradeLoad writes, is shown without any
        // network request, so newer data needs a manual refresh. Lines are joined without
        // separators, which is harmless for JSON.
        try{
            FileInputStream fis = getApplicationContext().openFileInput("grade.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null){
                content.append(line);
            }
            reader.close();
            onGradeLoad(content.toString());
        }catch (IOException e){
            e.printStackTrace();
            // Any read failure, including the file not existing on first launch, falls through to
            // a full network fetch.
            getInfo();
        }
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Forwards each resume to MobclickAgent, paired with the onPause call below.
     */
    @Override public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * First step of the chain. On a successful login the callback goes straight on to
     * onGetCookieReturn on the OkHttp thread. Every failure path ends with setLoadState(false) on
     * the UI thread, so the controls are always released.
     */
    private void getInfo(){
        setLoadState(true);
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; then nothing is sent and
        // loading stops at once.
        if (networkInfo == null){
            Toast.makeText(Grade.this, R.string.text_check_network, Toast.LENGTH_SHORT).show();
            setLoadState(false);
        }else{
            // A new client is built for each call, with a 10 second read timeout; a stalled read
            // reaches onFailure as a SocketTimeoutException.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            RequestBody cookie_request = new FormBody.Builder()
                    .add("username", sharedPreferences.getString("username", ""))
                    .add("password", sharedPreferences.getString("password", ""))
                    .build();
            // The base address comes from the "server" preference, with a built-in default when it
            // is unset, and each endpoint path is appended to it.
            Request cookie_request_request = new Request.Builder()
                    .url(sharedPreferences.getString("server", "https://eclass.example") + "/api/v1/login.php")
                    .post(cookie_request)
                    .build();
            client.newCall(cookie_request_request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Loading is cleared in its own runnable, so it happens whatever the exception
                    // type; the toast is posted separately afterwards.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadState(false);
                        }
                    });
                    // The toast depends on the exception class. SocketTimeoutException covers the
                    // 10 second read timeout, ConnectException covers a connection that was never
                    // made, and anything else is printed and reported as unknown.
                    if (e instanceof SocketTimeoutException){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Grade.this,R.string.text_network_timeout,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else if (e instanceof ConnectException){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Grade.this,R.string.text_network_failure,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Grade.this,R.string.text_network_unknown,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String requestText = response.body().string();
                    try {
                        JSONObject requestJson = new JSONObject(requestText);
                        String result_code = requestJson.getString("code");
                        // Only the code "100" counts as a successful login; any other value shows
                        // the login error. A missing "code" key throws JSONException and ends in
                        // the catch below.
                        if (!result_code.equals("100")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Grade.this, R.string.text_login_error, Toast.LENGTH_SHORT).show();
                                    setLoadState(false);
                                }
                            });
                        } else {
                            // Called directly on the OkHttp thread; onGetCookieReturn only builds
                            // and enqueues another request and touches no views.
                            onGetCookieReturn(requestJson.getString("CASTGC"), requestJson.getString("JSESSIONID"));
                        }
                    }catch (JSONException e){
                        // Unparsable JSON, or a success reply without CASTGC or JSESSIONID, ends
                        // loading without any toast.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadState(false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Second step: sends the username and the two login tokens to getInfo.php. The codes -100,
     * -111, -121 and -131 stop the chain with a toast. Any other code, "100" included, is treated
     * as success and must carry a "session" field.
     */
    private void onGetCookieReturn(String CASTGC, String JSESSIONID){
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        RequestBody requestBody = new FormBody.Builder()
                .add("username", sharedPreferences.getString("username", ""))
                .add("CASTGC", CASTGC)
                .add("JSESSIONID", JSESSIONID)
                .build();
        Request request = new Request.Builder().url(sharedPreferences.getString("server", "https://eclass.example") + "/api/v1/getInfo.php")
                .post(requestBody)
                .build();
        // Failure handling matches getInfo, except that unknown errors go to Log.e under the
        // "okhttp" tag.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadState(false);
                    }
                });
                if (e instanceof SocketTimeoutException){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Grade.this,R.string.text_network_timeout,Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if (e instanceof ConnectException){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Grade.this,R.string.text_network_failure,Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    //输出错误信息
                    Log.e("okhttp",e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Grade.this,R.string.text_network_unknown,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String info_request_response = response.body().string();
                try {
                    final JSONObject info_request_response_json = new JSONObject(info_request_response);
                    switch (info_request_response_json.getString("code")){
                        case "-100":
                        case "-111":
                        case "-121":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Grade.this, R.string.text_data_failure, Toast.LENGTH_SHORT).show();
                                    setLoadState(false);
                                }
                            });
                            break;
                        // -131 shows its own message, text_data_update, but ends loading just like
                        // the group above.
                        case "-131":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Grade.this,R.string.text_data_update,Toast.LENGTH_SHORT).show();
                                    setLoadState(false);
                                }
                            });
                            break;
                        // session is assigned inside the UI runnable, so both it and getGrade's
                        // spinner reads happen on the main thread. If "session" is missing, the
                        // field keeps its previous value and a data failure toast is shown.
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        session = info_request_response_json.getString("session");
                                        getGrade();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(Grade.this, R.string.text_data_failure, Toast.LENGTH_SHORT).show();
                                        setLoadState(false);
                                    }
                                }
                            });
                    }
                }catch (JSONException e){
                    // Catches unparsable JSON or a missing "code" key.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Grade.this, R.string.text_data_failure, Toast.LENGTH_SHORT).show();
                            setLoadState(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Third step: posts the username, the selected year as xn, the selected term as xq, and the
     * session. The refresh handlers call it directly once a session exists, which skips the login.
     * It reads the spinners, so it must run on the main thread.
     */
    private void getGrade(){
        if (session == null){
            getInfo();
        }else {
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            RequestBody grade_request_body = new FormBody.Builder()
                    .add("username",sharedPreferences.getString("username",""))
                    .add("xn",grade_year.getSelectedItem().toString())
                    .add("xq",grade_term.getSelectedItem().toString())
                    .add("session",session)
                    .build();
            Request grade_request_request = new Request.Builder()
                    .url(sharedPreferences.getString("server", "https://eclass.example") + "/api/v1/getGrade.php")
                    .post(grade_request_body)
                    .build();
            client.newCall(grade_request_request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Unlike the other two steps, every transport failure here gives the same data
                    // failure toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Grade.this, R.string.text_data_failure, Toast.LENGTH_SHORT).show();
                            setLoadState(false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the OkHttp thread but parsed on the main thread, because
                    // onGradeLoad inflates and adds views. Error replies also go through
                    // onGradeLoad, which checks the code.
                    final String grade_request_text = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGradeLoad(grade_request_text);
                        }
                    });
                }
            });
        }
    }

    /**
     * Renders a grade response, either fresh from getGrade or read back from grade.json. It
     * expects code "100" and two objects, grade_begin and grade_re, each holding a count and a
     * data array. It always ends by clearing the loading state, even after parse or write errors.
     */
    private void onGradeLoad(String grade_request_text){
        try {
            JSONObject grade_request_json = new JSONObject(grade_request_text);
            // Any code other than "100" shows a toast and leaves both the previous tables and the
            // saved file untouched.
            if (grade_request_json.getString("code").equals("100")){
                JSONObject grade_begin_json = grade_request_json.getJSONObject("grade_begin");
                // count, not the array length, limits the loop. With count 3 and only two data
                // items, the third getJSONObject throws, and the two rows already added stay on
                // screen.
                int grade_begin_json_count = grade_begin_json.getInt("count");
                LinearLayout grade_table = findViewById(R.id.grade_table_begin);
                // Old rows are removed first, so a refresh replaces them instead of appending to
                // them.
                grade_table.removeAllViews();
                // A count of 0 shows the empty placeholder. When rows are present it is set
                // INVISIBLE, so it still takes up its space in the layout.
                if (grade_begin_json_count != 0) {
                    findViewById(R.id.grade_table_begin_empty).setVisibility(View.INVISIBLE);
                    JSONArray grade_begin_data = grade_begin_json.getJSONArray("data");
                    for (int i = 0;i < grade_begin_json_count;i++){
                        // The row is inflated with a null parent, so its root layout attributes
                        // are dropped and addView gives it LinearLayout defaults.
                        View grade_table_item = getLayoutInflater().inflate(R.layout.item_grade_begin, null, false);
                        JSONObject grade_begin_data_item = grade_begin_data.getJSONObject(i);
                        TextView grade_begin_name = grade_table_item.findViewById(R.id.grade_begin_name);
                        grade_begin_name.setText(grade_begin_data_item.getString("name"));
                        TextView grade_begin_grade = grade_table_item.findViewById(R.id.grade_begin_grade);
                        grade_begin_grade.setText(grade_begin_data_item.getString("grade"));
                        TextView grade_begin_grade_make = grade_table_item.findViewById(R.id.grade_begin_grade_make);
                        grade_begin_grade_make.setText(grade_begin_data_item.getString("grade_make"));
                        TextView grade_begin_grade_re = grade_table_item.findViewById(R.id.grade_begin_grade_re);
                        grade_begin_grade_re.setText(grade_begin_data_item.getString("grade_re"));
                        TextView grade_begin_credit = grade_table_item.findViewById(R.id.grade_begin_credit);
                        grade_begin_credit.setText(grade_begin_data_item.getString("credit"));
                        grade_table.addView(grade_table_item);
                    }
                }else{
                    findViewById(R.id.grade_table_begin_empty).setVisibility(View.VISIBLE);
                }
                // The second table is built the same way, but each row has only name and grade.
                JSONObject grade_re_json = grade_request_json.getJSONObject("grade_re");
                int grade_re_json_count = grade_re_json.getInt("count");
                LinearLayout grade_re_table = findViewById(R.id.grade_table_re);
                grade_re_table.removeAllViews();
                if (grade_re_json_count != 0){
                    findViewById(R.id.grade_table_re_empty).setVisibility(View.INVISIBLE);
                    JSONArray grade_re_data = grade_re_json.getJSONArray("data");
                    for (int i = 0;i < grade_re_json_count;i++){
                        View table_item = getLayoutInflater().inflate(R.layout.item_grade_re,null,false);
                        JSONObject grade_re_js = grade_re_data.getJSONObject(i);
                        TextView grade_re_name = table_item.findViewById(R.id.grade_re_name);
                        grade_re_name.setText(grade_re_js.getString("name"));
                        TextView grade_re_grade = table_item.findViewById(R.id.grade_re_grade);
                        grade_re_grade.setText(grade_re_js.getString("grade"));
                        grade_re_table.addView(table_item);
                    }
                }else{
                    findViewById(R.id.grade_table_re_empty).setVisibility(View.VISIBLE);
                }
                // The file is only ever written after both tables have parsed from a code "100"
                // response, and onCreate relies on that to show it without a network call.
                // getBytes uses the platform default charset.
                FileOutputStream outputStream = getApplicationContext().openFileOutput("grade.json",MODE_PRIVATE);
                outputStream.write(grade_request_text.getBytes());
                outputStream.close();
            }else{
                Toast.makeText(Grade.this,R.string.text_data_failure,Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(Grade.this,R.string.text_data_failure,Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            // A failed write leaves the tables on screen and shows no toast.
            e.printStackTrace();
        }
        // Reached on every path, including the saved-file load in onCreate, where loading was
        // never started.
        setLoadState(false);
    }

    /**
     * Looks up the views and wires up the controls. It must run after sharedPreferences is set and
     * before anything calls setLoadState.
     */
    private void onUiLoad(){
        //下拉刷新
        grade_refresh = findViewById(R.id.grade_refresh);
        // Pull-to-refresh and the action button follow one rule: with no session yet, run the full
        // login chain; otherwise fetch grades directly with the saved session.
        grade_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadState(true);
                if (session.equals("")){
                    getInfo();
                }else{
                    getGrade();
                }
            }
        });
        grade_refresh.setColorSchemeResources(R.color.colorAlert);
        //学年选择框
        grade_year = findViewById(R.id.grade_year);
        List<String> year_list = new ArrayList<>();
        // nj is parsed as an integer, so a non-numeric stored value throws NumberFormatException
        // here and onCreate fails.
        Integer startYear = Integer.valueOf(sharedPreferences.getString("nj", "2010"));
        int grade_year_select = 0;
        String nowSelection = sharedPreferences.getString("xn","2010-2011");
        //添加4条学年
        for (int i = 0;i < 4;i++){
            // Years count up from nj in the form "start-end". The loop stops at the first entry
            // equal to the stored xn, so the list ends there. With nj "2019" and xn "2020-2021",
            // the list holds "2019-2020" and "2020-2021", and index 1 is selected. With no match,
            // all four years are listed and index 0 stays selected.
            String thisYear = (startYear + i) + "-" + (startYear + i + 1);
            year_list.add(thisYear);
            //获取当前学年位置
            if (nowSelection.equals(thisYear)){
                grade_year_select = i;
                break;
            }
        }
        //配置学年选择框
        ArrayAdapter<String> grade_year_adapter = new ArrayAdapter<>(this,R.layout.item_option,year_list);
        grade_year.setAdapter(grade_year_adapter);
        // No item listener is attached to either spinner, so changing one does not fetch anything
        // by itself; the user has to refresh.
        grade_year.setSelection(grade_year_select,true);
        //学期选择框
        grade_term = findViewById(R.id.grade_term);
        // A stored term of "1" or "2" maps to index 0 or 1; any other value gives an index outside
        // the two-item list.
        int grade_term_select = Integer.valueOf(sharedPreferences.getString("xq","1")) - 1;
        List<String> term_list = new ArrayList<>();
        term_list.add("1");
        term_list.add("2");
        ArrayAdapter<String> grade_term_adapter = new ArrayAdapter<>(this,R.layout.item_option,term_list);
        grade_term.setAdapter(grade_term_adapter);
        grade_term.setSelection(grade_term_select,true);
        //刷新按钮
        grade_action = findViewById(R.id.grade_action);
        // Same rule as the swipe listener above, for users who tap instead.
        grade_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoadState(true);
                if (session.equals("")){
                    getInfo();
                }else{
                    getGrade();
                }
            }
        });
        //返回键
        ImageView grade_back = findViewById(R.id.grade_back);
        grade_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A single switch for the busy state. It shows the refresh indicator and disables the action
     * button and both spinners, so the year and term a request was built from cannot change while
     * it is in flight. The swipe gesture itself stays enabled.
     */
    private void setLoadState(boolean loading){
        grade_refresh.setRefreshing(loading);
        grade_action.setEnabled(!loading);
        grade_year.setEnabled(!loading);
        grade_term.setEnabled(!loading);
    }
}
