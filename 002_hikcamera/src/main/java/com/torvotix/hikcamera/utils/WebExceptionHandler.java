/*
 * Turns exceptions thrown from Spring MVC controllers into Response bodies. A CustomException
 * keeps its own code and is logged only when that code is the system-error one. Any other
 * exception is logged by message and answered with the generic other-error code.
 */
package com.torvotix.hikcamera.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 功能：异常统一处理类
 */
@ControllerAdvice
public class WebExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(WebExceptionHandler.class);

    /**
     * 功能：自定义异常处理类
     *
     * @return Response
     */
    @ExceptionHandler(value = CustomException.class)
    @ResponseBody
    public Response customerException(CustomException e) {
        //如果是系统未知错误，则记录详请日志
        if (e.getCode() == CustomExceptionType.SYSTEM_ERROR.getCode()) {
            // Other custom codes are returned without logging.
            log.error("Error Code: " + e.getCode() + "\t" + e.getMessage());
        }
        return Response.error(e);
    }

    /**
     * 功能：Exception异常捕获
     *
     * @return Response
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Response exception(Exception e) {
        log.error(e.getMessage());
        // The caller gets only the OTHER_ERROR code, not the original exception's message.
        return Response.error(new CustomException(CustomExceptionType.OTHER_ERROR));
    }
}
