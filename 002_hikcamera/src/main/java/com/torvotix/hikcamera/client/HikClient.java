package com.torvotix.hikcamera.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.ArtemisHttpUtil;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.models.HikResultMultiplePages;
import com.torvotix.hikcamera.models.HikResultSingleData;
import com.torvotix.hikcamera.models.HikResultSinglePage;
import com.torvotix.hikcamera.utils.CustomException;
import com.torvotix.hikcamera.utils.CustomExceptionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HikClient {

    // 每个接口前都需要加artemis
    private static final String ARTEMIS_PATH = "/artemis";
    /**
     * A fixed map for the token endpoint, with the same shape getPath builds for every other call.
     */
    private static final Map<String, String> TOKEN_PATH = new HashMap<String, String>(2) {
        {
            put("https://", ARTEMIS_PATH + "/api/v1/oauth/token");
        }
    };

    public static Map<String, String> getPath(String pathStr) {
        String url = ARTEMIS_PATH + pathStr;
        return new HashMap<String, String>(2) {
            {
                put("https://", url);
            }
        };
    }

    /**
     * Returns the raw response string without checking its code, unlike the getXxxRes helpers
     * below.
     */
    public static String artemis(ArtemisConfig artemisConfig, String pathStr, JSONObject reqBody) throws Exception {
        final Map<String, String> path = getPath(pathStr);
        String contentType = "application/json";
        String body = reqBody.toJSONString();
        return ArtemisHttpUtil.doPostStringArtemis(artemisConfig, path, body, null, null, contentType, null);
    }

    public static String token(ArtemisConfig artemisConfig) throws Exception {
        // Posts with a null body to the token path and returns the raw reply unchecked.
        return ArtemisHttpUtil.doPostStringArtemis(artemisConfig, TOKEN_PATH, null, null, null, "application/json", null);
    }

    public static void getNoDataRes(ArtemisConfig artemisConfig, String pathStr, JSONObject reqBody)
            throws Exception {
        final Map<String, String> path = getPath(pathStr);
        String body = reqBody.toJSONString();
        String contentType = "application/json";
        String result = ArtemisHttpUtil.doPostStringArtemis(artemisConfig, path, body, null, null, contentType, null);
        HikResultSingleData resultSingleData = JSONObject.parseObject(result, HikResultSingleData.class);

        // A reply that does not parse, or that has no code, gets the generic failure message. A
        // present but non-"0" code gets the platform's code and msg in the exception text instead.
        if (resultSingleData == null || resultSingleData.getCode() == null) {
            throw new CustomException(CustomExceptionType.SYSTEM_ERROR, "调用isc平台失败");
        } else if (!resultSingleData.getCode().equals("0")) {
            throw new CustomException(CustomExceptionType.SYSTEM_ERROR,
                    "code: " + resultSingleData.getCode() + ", " + resultSingleData.getMsg());
        }
    }


    public static <T> T getSingleDataRes(ArtemisConfig artemisConfig, String pathStr, JSONObject reqBody,
                                         Class<T> clazz)
            throws Exception {
        final Map<String, String> path = getPath(pathStr);
        String contentType = "application/json";
        String body = reqBody.toJSONString();
        String result = ArtemisHttpUtil.doPostStringArtemis(artemisConfig, path, body, null, null, contentType, null);

        HikResultSingleData resultSingleData = JSONObject.parseObject(result, HikResultSingleData.class);

        if (resultSingleData == null || resultSingleData.getCode() == null) {
            throw new CustomException(CustomExceptionType.SYSTEM_ERROR, "调用isc平台失败");
        } else if (resultSingleData.getCode().equals("0")) {
            return resultSingleData.getData().toJavaObject(clazz);
        } else {
            throw new CustomException(CustomExceptionType.SYSTEM_ERROR,
                    "code: " + resultSingleData.getCode() + ", " + resultSingleData.getMsg());
        }
    }


    public static <T> List<T> getSinglePageRes(ArtemisConfig artemisConfig, String pathStr, JSONObject reqBody,
                                               Class<T> clazz)
            throws Exception {
        final Map<String, String> path = getPath(pathStr);
        String body = reqBody.toJSONString();
        String contentType = "application/json";
        String result = ArtemisHttpUtil.doPostStringArtemis(artemisConfig, path, body, null, null, contentType, null);

        HikResultSinglePage hikResultSinglePage = JSONObject.parseObject(result, HikResultSinglePage.class);

        if (hikResultSinglePage == null || hikResultSinglePage.getCode() == null) {
            throw new CustomException(CustomExceptionType.SYSTEM_ERROR, "调用isc平台失败");
        } else if (hikResultSinglePage.getCode().equals("0")) {
            // Only data.list of this one reply is converted; no further pages are requested even
            // if more exist.
            return hikResultSinglePage.getData().getJSONArray("list").stream()
                    .map(d -> JSON.toJavaObject((JSONObject) d, clazz))
                    .collect(Collectors.toList());
        } else {
            throw new CustomException(CustomExceptionType.SYSTEM_ERROR,
                    "code: " + hikResultSinglePage.getCode() + ", " + hikResultSinglePage.getMsg());
        }
    }


    public static <T> List<T> getPagesRes(ArtemisConfig artemisConfig, String pathStr, Class<T> clazz) throws Exception {
        JSONObject reqBody = new JSONObject();
        // An empty body means no filters and a page size of 100, taken from the overload below.
        return getPagesRes(artemisConfig, pathStr, reqBody, clazz);
    }

    public static <T> List<T> getPagesRes(ArtemisConfig artemisConfig, String pathStr, int pageSize, Class<T> clazz) throws Exception {
        JSONObject reqBody = new JSONObject();
        // Keeps the caller's page size but sends no filters.
        return getPagesRes(artemisConfig, pathStr, pageSize, reqBody, clazz);
    }

    public static <T> List<T> getPagesRes(ArtemisConfig artemisConfig, String pathStr, JSONObject reqBody,
                                          Class<T> clazz)
            throws Exception {
        // The default page size when the caller gives none.
        int pageSize = 100;
        return getPagesRes(artemisConfig, pathStr, pageSize, reqBody, clazz);
    }

    public static <T> List<T> getPagesRes(ArtemisConfig artemisConfig, String pathStr, int pageSize, JSONObject reqBody,
                                          Class<T> clazz)
            throws Exception {
        final Map<String, String> path = getPath(pathStr);
        String contentType = "application/json";
        List<T> dataList = new ArrayList<>();
        int pageNo = 1;

        // 请求体中的分页参数优先
        if (reqBody.getInteger("pageNo") != null) {
            pageNo = reqBody.getInteger("pageNo");
        }
        if (reqBody.getInteger("pageSize") != null) {
            pageSize = reqBody.getInteger("pageSize");
        }
        // Works on a copy made by re-parsing, so the pageNo and pageSize keys written in the loop
        // never change the caller's reqBody.
        JSONObject jsonBody = JSONObject.parseObject(reqBody.toJSONString());


        do {
            jsonBody.put("pageNo", pageNo);
            jsonBody.put("pageSize", pageSize);
            String body = jsonBody.toJSONString();
            String result = ArtemisHttpUtil.doPostStringArtemis(artemisConfig, path, body, null, null, contentType, null);
            // Every raw page reply is written to standard output.
            System.out.println(result);

            HikResultMultiplePages hikResultMultiplePages = JSONObject.parseObject(result,
                    HikResultMultiplePages.class);
            if (hikResultMultiplePages == null) {
                throw new CustomException(CustomExceptionType.SYSTEM_ERROR, "未找到监控点");
            } else if (!"0".equals(hikResultMultiplePages.getCode())) {
                throw new CustomException(CustomExceptionType.SYSTEM_ERROR,
                        "code: " + hikResultMultiplePages.getCode() + ", " + hikResultMultiplePages.getMsg());
            } else {
                // total is read again from every page, so the stop test always uses the latest
                // reported count.
                int total = hikResultMultiplePages.getData().getInteger("total");

                dataList.addAll(
                        hikResultMultiplePages.getData().getJSONArray("list").stream()
                                .map(d -> JSON.toJavaObject((JSONObject) d, clazz))
                                .collect(Collectors.toList())
                );

                // Stops once pageSize times the number of pages fetched reaches total. With
                // pageSize 100 and total 250: after page 1, 100 < 250; after page 2, 200 < 250;
                // after page 3, 300 ≥ 250, so the loop ends. A total of 0 stops after the first
                // request. The count starts from 1, not from a pageNo given in the body.
                if (pageSize * (++pageNo - 1) >= total) {
                    break;
                }
            }
        } while (true);
        return dataList;
    }
}
