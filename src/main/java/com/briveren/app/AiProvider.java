/*
 * Enumerates the supported chat-completion providers, each with a stored id, display label,
 * default model, endpoint, console address and help text. fromId maps a stored id back to its
 * constant and falls back to QWEN when nothing matches, including for null.
 */
package com.briveren.app;

public enum AiProvider {
    QWEN("qwen", "通义千问 · 阿里云百炼", "qwen-flash",
            "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions",
            "https://bailian.console.aliyun.com/",
            "默认 qwen-flash，适合低成本查词。使用百炼北京地域的按量计费 API Key。"),
    DEEPSEEK("deepseek", "DeepSeek", "deepseek-flash",
            "https://api.deepseek.com/chat/completions",
            "https://platform.deepseek.com/api_keys",
            "默认 deepseek-flash，使用 DeepSeek 开放平台 API Key，按用量计费。"),
    ZHIPU("zhipu", "智谱 · BigModel", "glm-4.7-flash",
            "https://open.bigmodel.cn/api/paas/v4/chat/completions",
            "https://bigmodel.cn/",
            "默认 glm-4.7-flash，官方提供免费调用，仍需 API Key，受账户权限和限流约束。");

    public final String id;
    /**
     * AiProtocol joins the label with the model name to form a Result's source.
     */
    public final String label;
    public final String defaultModel;
    public final String endpoint;
    public final String console;
    public final String help;

    AiProvider(String id, String label, String defaultModel, String endpoint, String console, String help) {
        this.id = id; this.label = label; this.defaultModel = defaultModel;
        this.endpoint = endpoint; this.console = console; this.help = help;
    }

    /**
     * Scans values() in order; because equals is called on the stored id, a null argument simply
     * matches nothing.
     */
    public static AiProvider fromId(String id) {
        for (AiProvider value : values()) if (value.id.equals(id)) return value;
        return QWEN;
    }
}
