/*
 * Turns network and parsing failures into EdgException objects, each tagged with one of the three
 * numeric codes below and a Chinese message for the user. Server-supplied text longer than 200
 * characters is swapped for a fixed retry message before wrapping, while a null text passes
 * through unchanged.
 */
package cn.selrilor.common.exc;

import cn.selrilor.common.lan.HucnString;

public class ErrorHandler {

    public static final int RESPONSE_IO_ERROR =1000;
    public static final int RESPONSE_FORMAT_ERROR =1001;
    public static final int HTTP_RESPONSE_ERROR_CODE =1015;

    public static EdgException getCustomException(int code,String errStr){
        if (errStr !=null)
            errStr =(errStr.length()>200)? "暂无法访问，请重试":errStr;
        return new EdgException(code,errStr);
    }
    public static  EdgException wrongJsonFormat(String errStr){
        return new EdgException(RESPONSE_FORMAT_ERROR,errStr);
    }
    public static EdgException responseTimeOut()
    {
        return new EdgException(HTTP_RESPONSE_ERROR_CODE,"网络连接超时，请稍后再试");
    }

    public static EdgException noHttpResponse()
    {
        return new EdgException(HTTP_RESPONSE_ERROR_CODE,"服务器无响应");
    }

    public static EdgException hasIOException() {
        return new EdgException(RESPONSE_IO_ERROR,"网络数据异常，请重试");
    }


    /**
     * Example: code 404 with text "Not Found" gives "错误代码404，异常信息Not Found"; a null text leaves
     * "{1}" in the message, because Lang skips null arguments.
     */
    public static EdgException handleHttpResponseError(int httpCode,String error){
        if (error !=null)
            error =(error.length()>200)? "暂无法访问，请重试":error;
        return new EdgException(HTTP_RESPONSE_ERROR_CODE,HucnString.Lang("错误代码{0}，异常信息{1}",""+httpCode,error));
    }
}
