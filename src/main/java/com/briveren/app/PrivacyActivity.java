/*
 * Builds a read-only privacy and data page. It calls the base page setup with a title, then
 * appends a heading, a dated subtitle, spacers and a fixed series of titled text sections to the
 * inherited contentLayout, in the order they appear on screen.
 */
package com.briveren.app;

import app.ui.BasePageActivity;
import app.ui.LingoHelpers;

import android.os.Bundle;

public final class PrivacyActivity extends BasePageActivity {
    @Override public final void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs before anything else here, as Android requires of activities.
        super.onCreate(savedInstanceState);
        setUpPage("隐私与数据");
        // Views are appended in call order, so moving any of these calls moves that block on the
        // page.
        LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this, "你的学习内容，由你掌握。", 24.0F, 0xFF242923, true));
        LingoHelpers.addSpacer(contentLayout, 10);
        // The subtitle uses the smaller 12.0F size and false for the final flag, while the heading
        // uses 24.0F and true.
        LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this, "更新于 2026 年 10 月 27 日", 12.0F, 0xFF6B716B, false));
        LingoHelpers.addSpacer(contentLayout, 28);
        // Each section takes a title and a body, and all of them are hard-coded string literals,
        // so changing the page's wording means editing these calls.
        addSection("取词与生词本", "截图和图片通过本机 OCR 识别，不发送到翻译服务。个人生词、复习记录和翻译缓存保存在手机；导出生词本由你选择文件位置，导出不含 API Key。卸载前请自行导出备份。");
        addSection("学习卡与主动分享", "复习完成后，本机可生成学习记录图片。默认只展示本轮日期、完成词数和自评统计，你可选择加入本轮英文单词。只有点击保存或分享，图片才会交给相册、你选择的保存位置或应用；不会自动发布到社交平台。原句、释义、来源链接和 API Key 不进入图片。图片二维码仅指向拾词官网，不包含个人或复习标识。最近一次完整学习记录保存在手机，分享缓存会在再次生成时清理过期文件。");
        addSection("图片识词 SDK", "本机识词使用 Google ML Kit 内置模型。根据该 SDK 的数据说明，它会向 Google 发送设备与 App 信息、每次安装标识、性能、配置和错误等诊断及使用数据，传输使用 HTTPS；照片与截图内容不在这些诊断数据中。产品官网的数据说明页提供 Google 原文链接。");
        addSection("联网翻译与模型费用", "免费翻译将所选词句发送到 MyMemory，受其免费额度限制。自行配置模型后，查询内容和必要的原句发送到所选服务；AI 易混词整理会发送界面说明的词条。模型使用对应账户额度，不包含在打赏中。");
        addSection("语音与视频片段", "麦克风只在你使用录音或对话时开启。千问语音查询、在线识别、TTS 与实时对话会向对应服务发送必要的录音或文本。视频取词先在本机保留片段，点击转文字才上传音频，录屏画面不上传。系统语音服务的数据处理取决于你手机安装的服务。");
        addSection("无障碍权限", "无障碍服务仅用于显示取词入口和在你点击时截图，截图在本机处理。不会持续记录屏幕，也不会代替你点击、读取密码或执行交易。可随时在系统设置关闭权限。");
        addSection("反馈与联系方式", "只有点击“提交反馈”才向拾词服务器发送描述、类型、选填的联系方式；勾选设备信息时，另附 App 版本、Android API 与手机型号。不自动附带截图、录音、学习记录或密钥。草稿在本机保存，成功后清除。反馈保留 90 天并由每日任务清理；私有备份最长额外保留 7 天。仅开发者通过服务器管理工具查看，不公开展示。可再提交反馈并注明原编号，申请删除。");
        addSection("可选的基础使用统计", "首次同意本版隐私提示后，基础使用统计默认开启；已有的统计选择保持不变，可在设置中随时关闭。统计发送功能名称、事件时间、App / Android 版本和随机安装编号，用于活跃、留存与功能改进。不会发送词句内容、录音、图片、API Key 或硬件标识。原始事件最多保留 90 天，不保留事件备份，只有开发者可查看汇总。可在设置 → 使用统计关闭、清空待发送队列或删除本安装已上传数据。网络限流仅保留每日变化的 IP 摘要，最长 48 小时。匿名编号按安装统计，不代表真实身份。");
        addSection("版本检查与更新", "默认每天检查一次版本，也可在设置中关闭自动检查。仅获取签名版本清单，不携带统计编号、学习内容或 Key。下载和系统安装均需用户主动确认。安装包在本机核对大小、摘要、包名、版本与发行证书；缓存保留至安装后的下一次检查或最长 7 天。正式版与体验版分别发布，默认使用正式版。");
        addSection("连接与安全", "反馈通过 HTTPS 发送。服务器使用每日变更的 IP 摘要做限流，限流记录最多保留 48 小时；不在反馈内容中保存原始 IP。网站与网关可能保留短期安全访问日志。不集成广告，不进行跨 App 广告跟踪。API Key 使用 Android Keystore 加密保存在手机，不内置到安装包，也不发送到拾词反馈服务。");
        // This last section ends the page, because nothing is appended after it.
        addSection("开发者支持", "微信打赏自愿进行，由微信处理支付。拾词不收集付款账号、账单或支付凭据，不代替你完成付款。");
    }
}
