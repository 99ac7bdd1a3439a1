package cn.talnezo.sdk.services;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Map;

public interface HttpInf {

    /**
     * Key and secret travel as query parameters and no Authorization header is sent; the reply is
     * decoded into a Map that HttpClient reads 'token' and 'expires' from.
     */
    @RequestLine("GET /core/auth/token?appkey={appkey}&appsecret={appsecret}")
    Map<Object, Object> tokenGenerta(
            @Param("appkey") String appkey,
            @Param("appsecret") String appsecret
    );

    /**
     * The body template is just {object}, so the request body is the expanded string form of the
     * argument rather than output of the configured JSON encoder.
     */
    @RequestLine("POST /core/model")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object addModel(@Param("object") Object model,
                    @Param("token") String token
    ) throws Exception;

    /**
     * Delete, update and get-by-id share the path /core/model/{id} and differ only by HTTP method.
     */
    @RequestLine("DELETE /core/model/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object delModel(@Param("id") String id,
                    @Param("token") String token
    ) throws Exception;

    @RequestLine("PATCH /core/model/{id}")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object upModel(@Param("id") String id,
                   @Param("object") Object model,
                   @Param("token") String token
    ) throws Exception;

    @RequestLine("GET /core/model/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getModelById(@Param("id") String id,
                        @Param("token") String token
    ) throws Exception;

    /**
     * The query object is expanded into the URL as the query parameter, so it travels in the query
     * string, not a body.
     */
    @RequestLine("GET /core/model?query={query}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getModelByQuery(@Param("query") Object query,
                           @Param("token") String token
    ) throws Exception;

    /**
     * Unlike its neighbours, this method declares no checked exception.
     */
    @RequestLine("POST /core/node")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object addNode(@Param("object") Object node, @Param("token") String token);

    @RequestLine("DELETE /core/node/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object delNode(@Param("id") String id,
                   @Param("token") String token
    ) throws Exception;

    @RequestLine("PATCH /core/node/{id}")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object upNode(@Param("id") String id,
                  @Param("object") Object object,
                  @Param("token") String token
    ) throws Exception;

    @RequestLine("GET /core/node/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getNodeById(@Param("id") String id,
                       @Param("token") String token
    ) throws Exception;

    @RequestLine("GET /core/node?query={query}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getNodeByQuery(@Param("query") Object query,
                          @Param("token") String token
    ) throws Exception;

    /**
     * Takes the query as a plain string and reads from /core/data/latest.
     */
    @RequestLine("GET /core/data/latest?query={query}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getDataByQuery(@Param("query") String query,
                          @Param("token") String token
    ) throws Exception;

    /**
     * Same shape as getDataByQuery but on /core/data/query; HttpClient passes it the string form
     * of a wrapped filter object.
     */
    @RequestLine("GET /core/data/query?query={query}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getDataByFilter(@Param("query") String query,
                          @Param("token") String token
    ) throws Exception;

    /**
     * Tables follow the same create, delete, update and fetch pattern as models, under
     * /core/table.
     */
    @RequestLine("POST /core/table")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object addTable(@Param("object") Object table, @Param("token") String token) throws Exception;

    @RequestLine("DELETE /core/table/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object delTable(@Param("id") String id,
                   @Param("token") String token
    ) throws Exception;

    @RequestLine("PATCH /core/table/{id}")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object upTable(@Param("id") String id,
                  @Param("object") Object object,
                  @Param("token") String token
    ) throws Exception;

    @RequestLine("GET /core/table/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getTableById(@Param("id") String id,
                       @Param("token") String token
    ) throws Exception;

    @RequestLine("GET /core/table?query={query}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getTableByQuery(@Param("query") Object query,
                          @Param("token") String token
    ) throws Exception;

    /**
     * Warning calls live under /warning/warning rather than /core, on the same host and port.
     */
    @RequestLine("POST /warning/warning")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object addWarning(@Param("object") Object warning, @Param("token") String token) throws Exception;

    @RequestLine("DELETE /warning/warning/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object delWarning(@Param("id") String id,
                   @Param("token") String token
    ) throws Exception;

    @RequestLine("PATCH /warning/warning/{id}")
    @Headers({"accept:application/json", "Authorization:{token}", "Content-Type:application/json"})
    @Body("{object}")
    Object upWarning(@Param("id") String id,
                  @Param("object") Object object,
                  @Param("token") String token
    ) throws Exception;

    @RequestLine("GET /warning/warning/{id}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getWarningById(@Param("id") String id,
                       @Param("token") String token
    ) throws Exception;
   
    /**
     * Like the other query lookups, the query object is expanded into the query string.
     */
    @RequestLine("GET /warning/warning?query={query}")
    @Headers({"accept:application/json", "Authorization:{token}"})
    Object getWarningByQuery(@Param("query") Object query,
                          @Param("token") String token
    ) throws Exception;
    
}
