package app.ui;

/**
 * 服务调用的回调
 */
public interface TextCallback {
    /**
     * text 服务结果字符串参数
     */
    void onText(String text);
    /**
     * throwable 异常对象参数
     */
    void onFailure(Object throwable);
}
