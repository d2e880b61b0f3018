/*
 * Parses an incoming URI string, records whether its scheme and host are acceptable and keeps its
 * parts for routing. The constructor fills scheme, host, path and query from android.net.Uri and
 * sets validationResult; the getters then expose the parts, getHashMapQuery gives the decoded
 * parameters and toJson gives a JSON view used for logging. Validation state is written only by
 * the constructor and by the JSON methods when they fail.
 */
package com.galvivo.userengagement;

import android.net.Uri;

import com.galvivo.Configuration;
import com.galvivo.base.Android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [User Engagement Interworking SDK]
 * 유저와 관련된 서버로부터 클라이언트 이벤트가 호출되어졌을 때 사용되어집니다.<br/>
 * 해당 클래스는 수신한 이벤트 URI의 정합성을 체크하는 자료형 입니다.<br/>
 * <pre>
 * {@code
 * {
 *   "scheme": "push", //요청받은 URI의 Scheme
 *   "host": "game", //요청받은 URI의 Host
 *   "path": "/getreward", //요청받은 URI의 Path
 *   "query": {
 *     "rewardid": "100" //요청받은 URI의 Query(id=value 형태)
 *   }
 * }
 * }
 * </pre>
 */
public class UserEngagementEvent {
    private Uri uri = null;
    private String scheme = null;
    private String host = null;
    private String path = null;
    private String query = null;
    /**
     * Starts empty so the query accessors return nothing if parsing stopped early.
     */
    private Set<String> queryParameterNames = Collections.emptySet();
    /**
     * Starts as OK and is overwritten by each failed check, so an event with both a bad scheme and
     * a bad host ends up INVALIDHOST.
     */
    private ValidationResult validationResult = ValidationResult.OK;

    public UserEngagementEvent(String uriString) {
        try {
            this.uri = Uri.parse(uriString);
            this.scheme = this.uri.getScheme();
            // Runs before the host is read; a URI without a scheme makes validateScheme throw,
            // which the catch turns into INVALIDURI, leaving the later fields null.
            if (this.validateScheme() == false) {
                this.validationResult = ValidationResult.INVALIDSCHEME;
            }

            this.host = this.uri.getHost();
            if (this.validateHost() == false) {
                this.validationResult = ValidationResult.INVALIDHOST;
            }

            this.path = this.uri.getPath();
            this.query = this.uri.getQuery();
            this.queryParameterNames = this.uri.getQueryParameterNames();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.validationResult = ValidationResult.INVALIDURI;
        }
    }

    /**
     * URI의 유효성 상태코드를 리턴합니다.
     * @return  유효성 상태코드
     */
    public ValidationResult getValidationResult() {
        return this.validationResult;
    }

    /**
     * URI에서 추출된 Scheme
     * @return
     */
    public String getScheme() {
        return this.scheme;
    }

    /**
     * URI에서 추출된 Host
     * @return
     */
    public String getHost() {
        return this.host;
    }

    /**
     * URI에서 추출된 Path
     * @return
     */
    public String getPath() {
        return this.path;
    }

    /**
     * URI에서 추출된 Query
     * @return
     */
    public String getQuery() {
        return this.query;
    }

    /**
     * JSON형태로 추상화된 자료형
     * @return
     */
    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key, so a missing path or host is simply
        // absent from the result.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scheme", this.scheme);
            jsonObject.put("host", this.host);
            jsonObject.put("path", this.path);
            jsonObject.put("query", this.toJsonQuery());
        }
        catch (JSONException e) {
            e.printStackTrace();
            // A failure also turns validationResult into INVALIDJSONFORMAT, which callers checking
            // validity after logging will see, and the caller receives null.
            this.validationResult = ValidationResult.INVALIDJSONFORMAT;
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * 쿼리 파라미터를 HashMap으로 리턴합니다.
     * @return 쿼리 파라미터 이름과 값의 HashMap
     */
    public HashMap<String, String> getHashMapQuery() {
        // Each name maps to its first decoded value, e.g. ?uid=7&text=hi gives {uid=7, text=hi};
        // for a repeated name only the first value is kept.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        Iterator<String> itr = this.queryParameterNames.iterator();
        while(itr.hasNext()) {
            String name = itr.next();
            hashMap.put(name, this.uri.getQueryParameter(name));
        }

        return hashMap;
    }


    private boolean validateScheme() {
        // Accepts push, interwork or the app's own package name as the scheme; the comparison is
        // exact and case-sensitive.
        return this.scheme.equals("push")
                || this.scheme.equals("interwork")
                || this.scheme.equals(Android.getPackageName(Configuration.getContext()));
    }

    private boolean validateHost() {
        // Only the hive and game hosts pass, the two hosts UserEngagement routes.
        return this.host.equals("hive") || this.host.equals("game");
    }

    private JSONObject toJsonQuery() {
        JSONObject jsonObject = new JSONObject();
        try {
            Iterator<String> itr = this.queryParameterNames.iterator();
            while(itr.hasNext()) {
                String name = itr.next();
                jsonObject.put(name, this.uri.getQueryParameter(name));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            this.validationResult = ValidationResult.INVALIDJSONFORMAT;
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * URI의 유효성체크코드
     */
    public static enum ValidationResult {
        OK(0),
        FAIL(-1000),
        INVALIDURI(-1001),
        INVALIDSCHEME(-1002),
        INVALIDHOST(-1003),
        INVALIDJSONFORMAT(-1004),
        UNKNOWNERROR(-2000),
        ;

        private int value;

        private ValidationResult(int value) {
            this.value = value;
        }

        /**
         * 수치값을 리턴합니다.
         * @return 유효성체크결과 수치값
         */
        public int getValue() {
            return this.value;
        }
    }
}
