/*
 * Holds the outcome of a server call: an error code, a message, a data payload, the URL and any
 * exception. It can be built from a code and message, from an exception, or from JSON through
 * GsonDeserializer. isSuccess() is true only when the code equals SUCCESS.
 */
package com.obviren.erc0127.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.obviren.erc0127.exception.LocalException;

import java.lang.reflect.Type;

public class APIResult {
    public static final int SUCCESS = 0;
    public static final int ETC_ERROR = -1;

    public static final int FAIL_DATA_SYNC = -7099; //로컬의 데이터가 업데이트 되야 되는 경우
    public static final int FAIL_DEVICE_LIMIT = -13; //계정당 단말 제한 에러
    public static final int FAIL_DEVICE_CLEAR_LIMIT = -14;
    public static final int FAIL_NOT_TRIAL_BOOK = -15; //트라이얼 책이 아닌 경우.
    public static final int FAIL_LOADING_AUTH = -16;
    public static final int SUCCESS_REGISTER = 11;

    /**
     * Any object can be set; the deserializer stores a String here.
     */
    Object data;
    int errorCode;
    String errorMessage;
    String URL;

    Exception exception;

    public APIResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public APIResult(){

    }

    /**
     * A LocalException supplies its own code; any other exception maps to ETC_ERROR. Both keep the
     * exception's message.
     */
    public APIResult(Exception exception){
        this.exception = exception;
        if(exception instanceof LocalException){
            this.errorCode = ((LocalException) exception).getErrorCode();
            this.errorMessage = exception.getMessage();
        }else{
            this.errorCode = ETC_ERROR;
            this.errorMessage = exception.getMessage();
        }
    }
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getURL() {
        return URL;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccess(){
        return this.getErrorCode() == SUCCESS;
    }
    /**
     * Reads an optional "data" member and a required "error" object to fill the result.
     */
    public static class GsonDeserializer implements JsonDeserializer<APIResult> {
        @Override
        public APIResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            APIResult headResult = new APIResult();
            if(json.getAsJsonObject().has("data")){
                JsonElement data = json.getAsJsonObject().get("data");
                // A primitive yields its string value; an object or array yields its JSON text,
                // and a JSON null yields the text "null".
                if(data.isJsonPrimitive()){
                    headResult.setData(data.getAsString());
                }else {
                    headResult.setData(data.toString());
                }
            }

            if(json.getAsJsonObject().has("error")) {
                JsonElement head = json.getAsJsonObject().get("error");
                // The "error" object must carry an integer "code"; "message" is optional.
                int errorCode = head.getAsJsonObject().get("code").getAsInt();
                headResult.setErrorCode(errorCode);

                if(head.getAsJsonObject().has("message"))
                headResult.setErrorMessage(head.getAsJsonObject().get("message").getAsString());
            }else{
                // Without "error" the result fails even when data is present, e.g. {"data":"x"}
                // gives ETC_ERROR and isSuccess() false.
                headResult.setErrorCode(ETC_ERROR);
                headResult.setErrorMessage("Data error");
            }
            return headResult;
        }
    }
}
