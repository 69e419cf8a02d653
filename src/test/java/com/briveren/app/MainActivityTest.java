/*
 * Drives MainActivity end to end as a user would: a Phone plays the launcher, other apps and the
 * system around it, and Host's find, click and type act on whatever window is on top by its
 * visible text. Before each test Host.start brings up the local server, and a WordStore on the
 * same application seeds words before open and reads back what the screens saved; it is closed
 * afterwards. Tests reach each screen by tapping its Chinese labels, so changing a label string
 * breaks every test that clicks it.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.WordLookupButton;

import com.briveren.stubs.Screenshots;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Every job of the main screen, reached from the app's start as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi", shadows = {Screenshots.Service.class, Screenshots.Pixels.class})
public class MainActivityTest {
    private Application app;
    private WordStore store;
    // Set by open; settle, await, recreate and leaveAndReturn need it, so every test calls open
    // first.
    private Phone phone;

    @Before public void start() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        store = new WordStore(app);
    }

    @After public void close() {
        store.close();
        // The listener is static on CaptureService, so it is cleared to keep this test's screen
        // from being called during the next test.
        CaptureService.setStateListener(null);
    }

    private void open(Intent intent) throws Exception {
        phone = new Phone(MainActivity.class, intent);
        // A fifth of a second lets the main looper run and Phone.tick answer whatever the first
        // screen asks for.
        phone.settle(0.2);
    }

    /** The text beside a label, as the home metrics show a number before its label. */
    private static String before(String label) {
        // The number is the label's previous sibling in the same row: a row reading 1 then "  已收集"
        // gives "1"; the label keeps its two leading spaces because find prefers a whole-text
        // match.
        ViewGroup row = (ViewGroup) Host.find(label).getParent();
        return ((TextView) row.getChildAt(row.indexOfChild(Host.find(label)) - 1)).getText().toString();
    }

    // find throws when nothing reads the text, so this turns absence into false.
    private static boolean shows(String text) {
        try {
            return Host.find(text) != null;
        } catch (AssertionError absent) {
            return false;
        }
    }

    @Test public void todayCountsTheWordBookAndTheTabSurvivesRecreation() throws Exception {
        store.save("habit", "n. 习惯", "Small habits add up.", "", "手动输入");
        open(null);
        assertEquals("1", before("  已收集"));
        assertEquals("1", before("  个单词"));
        assertTrue(shows("开始复习"));
        assertTrue(shows("Small habits, big changes"));
        Host.click("练习");
        // Still seeing 英语练习 after recreation proves the tab chosen with 练习 was kept.
        phone.recreate();
        assertTrue(shows("英语练习"));
    }

    @Test public void typedWordIsLookedUpFreeAndSaved() throws Exception {
        open(null);
        Host.click("输入翻译");
        Host.type("hello");
        Host.click("翻译");
        // The lookup answers asynchronously, so the test waits until the free source line is on
        // screen.
        phone.await(() -> shows("MyMemory · 免费英译中"));
        assertTrue(shows("你好"));
        Host.click("加入生词本");
        Host.click("关闭");
        Host.click("生词本");
        WordStore.Word saved = store.list("hello", 0).get(0);
        assertEquals("你好", saved.meaning);
        assertEquals("手动输入", saved.source);
        assertTrue(shows("手动输入  ·  待复习"));
    }

    @Test public void sharedTextAndAVideoTranscriptOpenThePicker() throws Exception {
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "I read one short article every morning."));
        assertTrue(shows("从内容中选词或整句"));
        Host.click("article");
        phone.await(() -> shows("加入生词本"));
        Host.click("加入生词本");
        WordStore.Word saved = store.list("article", 0).get(0);
        assertEquals("I read one short article every morning.", saved.sentence);
        assertEquals("分享内容", saved.source);

        // Two 关闭 clicks clear what the first hand-over opened before the transcript arrives.
        Host.click("关闭");
        Host.click("关闭");
        // The video words screen hands its transcript over with its source.
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("video_words_text", "the airport tomorrow").putExtra("video_words_source", "视频外放收音"));
        // Phone.tick delivers the started intent; because MainActivity is already on top it gets
        // it through newIntent, matching FLAG_ACTIVITY_SINGLE_TOP, rather than a second screen
        // stacked over it.
        phone.settle(0.2);
        Host.click("airport");
        phone.await(() -> shows("加入生词本"));
        Host.click("加入生词本");
        assertEquals("视频外放收音", store.list("airport", 0).get(0).source);
    }

    @Test public void aPhotoIsRecognisedIntoThePicker() throws Exception {
        open(null);
        // Set before the click: Phone answers the camera intent by writing a JPEG page printed
        // with this sentence to the requested output URI.
        phone.picture = "Practice makes perfect.";
        Host.click("拍照取词");
        phone.await(() -> shows("从内容中选词或整句"));
        assertTrue(shows("Practice makes perfect."));
        assertTrue(shows("makes"));
    }

    @Test public void searchFindsAWordAndAReviewRoundReschedulesIt() throws Exception {
        store.save("habit", "n. 习惯", "", "", "手动输入");
        store.save("article", "n. 文章", "", "", "手动输入");
        open(null);
        Host.click("生词本");
        Host.type("hab");
        assertTrue(shows("habit"));
        assertFalse(shows("article"));
        Host.click("开始复习");
        Host.click("显示释义");
        Host.click("记住了");
        Host.click("显示释义");
        Host.click("没记住");
        assertTrue(shows("这一轮，完成了 ✓"));
        Host.click("好的");
        // The remembered word moves on by days, the forgotten one comes back in ten minutes.
        assertTrue(store.list("", 1).isEmpty());
        // 600_000 ms is ten minutes and 86_400_000 ms one day; exactly one word must fall under
        // each bound.
        long now = System.currentTimeMillis();
        int soon = 0, later = 0;
        for (WordStore.Word word : store.list("", 0)) {
            if (word.due <= now + 600_000) soon++;
            if (word.due > now + 86_400_000L) later++;
        }
        assertEquals(1, soon);
        assertEquals(1, later);
    }

    @Test public void aWordListStudyRoundSavesItsProgress() throws Exception {
        open(null);
        Host.click("生词本");
        Host.click("词汇表");
        Host.click("打开四级词汇表");
        Host.click("学习 / 复习 20 词");
        assertTrue(shows("1 / 20 · 四级"));
        Host.click("显示释义");
        Host.click("记住了");
        assertTrue(shows("2 / 20 · 四级"));
        Host.click("稍后继续");
        DeckStore decks = new DeckStore(app);
        assertEquals(31, decks.list("cet4", "", 1).size());
        decks.close();
    }

    @Test public void listeningPlaysTheLessonAndDictationIsScored() throws Exception {
        open(null);
        Host.click("练习");
        Host.click("播放全文");
        assertTrue(shows("播放中"));
        // Phone gives every media clip a length of one second, so 播放完成 arrives shortly after
        // playback starts.
        phone.await(() -> shows("播放完成"));
        Host.click("听懂，再写下来");
        // The typed text, without a final period, is expected to score 100%, since matching
        // compares normalized words.
        Host.type("A small habit can make a big difference");
        Host.click("对照答案");
        assertTrue(shows("文本匹配度 100%"));
    }

    @Test public void shadowingRecordsReplaysAndRecognisesOnline() throws Exception {
        new SecureAiSettings(app).saveSpeechKey("sk-test");
        // Phone.hear hands the recorder this speech at 32 bytes per millisecond, 16,000 two-byte
        // samples a second, then silence.
        Phone.hear(Host.speech("A small habit can make a big difference."));
        open(null);
        Host.click("练习");
        Host.click("跟读");
        Host.click("开始跟读录音");
        // Half a second lets Phone.tick grant the permission the screen asks for and recording
        // begin before 结束录音 is checked.
        phone.settle(0.5);
        assertTrue(shows("结束录音"));
        // Three seconds record about 96,000 bytes at that pace.
        phone.settle(3);
        Host.click("结束录音");
        phone.await(() -> shows("录音已保存 · 可回听或在线识别"));
        Host.click("回听录音");
        phone.await(() -> shows("播放完成"));
        Host.click("识别与对照");
        Host.click("上传并识别");
        phone.await(() -> shows("识别文本："));
        assertTrue(shows("文本匹配度"));
    }

    @Test public void aConversationReachesReadyWithBothSubtitles() throws Exception {
        Phone.hear(Host.speech("Hello, how are you today?"));
        open(null);
        Host.click("练习");
        Host.click("对话");
        Host.click("开始语音对话");
        // Host.type matches the text before = against each field's hint, so the workspace and key
        // go into their own fields of the prompt the first click opened.
        Host.type("业务空间=ws-test");
        Host.type("API Key=sk-test");
        Host.click("保存");
        Host.click("开始语音对话");
        phone.await(() -> shows("千问") && shows("你可以继续说，或直接打断"));
        assertTrue(shows("你"));
        assertTrue(shows("结束语音对话"));
    }

    @Test public void ownTextIsSpokenByThePhone() throws Exception {
        open(null);
        Host.click("练习");
        Host.click("用我的内容");
        Host.click("粘贴英文内容");
        Host.type("Deploy the fix before lunch.");
        Host.click("开始练习");
        assertTrue(shows("手机朗读"));
        Host.click("播放全文");
        // Phone.tick reports the speech engine ready once bound, and half a second lets playback
        // reach TextToSpeech.
        phone.settle(0.5);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Deploy the fix before lunch.", shadowOf(tts).getLastSpokenText());
    }

    @Test public void exportedWordsComeBackOnImport() throws Exception {
        store.save("habit", "n. 习惯", "Small habits add up.", "", "手动输入");
        open(null);
        Host.click("设置");
        // Phone keeps what the document picker saved and serves those bytes again when a document
        // is opened, so export and import make a round trip; deleting the word first lets it count
        // as new.
        Host.click("导出生词本");
        phone.settle(0.2);
        assertEquals("生词本已导出", ShadowToast.getTextOfLatestToast());
        store.delete(store.list("habit", 0).get(0).id);
        Host.click("导入备份");
        phone.settle(0.2);
        assertEquals("导入了 1 个新单词", ShadowToast.getTextOfLatestToast());
        assertEquals("Small habits add up.", store.list("habit", 0).get(0).sentence);
    }

    @Test public void aTypedChineseQueryFindsItsEnglish() throws Exception {
        open(null);
        Host.click("生词本");
        // A tap on the hold-to-talk button opens typed lookup, as its label says.
        Host.click("按住说话，松开发送，上滑取消；点按输入中英查词");
        Host.type("贴纸的英文怎么说");
        Host.click("查询");
        phone.await(() -> shows("sticker"));
        Host.click("加入生词本");
        assertEquals("输入查词 · 中译英", store.list("sticker", 0).get(0).source);
        // Leaving with the result still open shows the saved word in the list on return.
        phone.leaveAndReturn();
        assertTrue(shows("输入查词 · 中译英  ·  待复习"));
    }

    @Test public void theCaptureShortcutStartsTheBubble() throws Exception {
        open(null);
        Host.click("悬浮取词");
        // 去开启 opens the system accessibility settings, which Phone answers with enableCapture: the
        // service is listed as enabled, created and connected.
        Host.click("去开启");
        phone.settle(0.2);
        assertTrue(CaptureService.running);
        List<View> windows = Host.windows();
        // Windows are sorted by type, so the last is the topmost, here the lookup bubble.
        assertTrue(windows.get(windows.size() - 1) instanceof WordLookupButton);
        assertTrue(shows("停止取词"));
        Host.click("停止取词");
        phone.settle(0.2);
        assertFalse(CaptureService.running);
    }
}
