/*
 * Builds and shows a bottom sheet where the user edits the text-to-speech voice, speed and
 * language mode, previews the result and saves it. The working profile sits in a one-element array
 * so the lambdas can replace it, and the control listeners swap in a new TtsProfile built from the
 * current one. Every edit runs a shared refresh that stops playback and updates the hint line.
 * Nothing is stored until the save button writes the draft through TtsSettings. Dismissing the
 * sheet by any route closes the voice picker and stops the speaker.
 */
package com.briveren.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import java.util.Locale;

final class TtsSettingsDialog {
  /**
   * Returns the sheet already shown; saved runs only after a save succeeds, and keySettings runs
   * right after the sheet is dismissed by the key button.
   */
  static BottomSheetDialog show(
      Activity activity, Speaker speaker, Runnable keySettings, Runnable saved
  ) {
    var settings = new TtsSettings(activity);
    // Starts from the stored snapshot; edits replace element 0 rather than changing the profile in
    // place.
    var draft = new TtsProfile[] {settings.snapshot()};
    var sheet = new BottomSheetDialog(activity);
    // Stays null until the voice button is first clicked, so the dismiss listener checks it before
    // closing the picker.
    var picker = new AlertDialog[] {null};
    var body = Ui.column(activity);
    Ui.pad(body, 24);
    var handle = new View(activity);
    handle.setBackground(Ui.shape(activity, 0xffe5e5dd, 3));
    var handleParams =
        new LinearLayout.LayoutParams(
            Ui.dp(activity, 36), Ui.dp(activity, 4));
    handleParams.gravity = Gravity.CENTER_HORIZONTAL;
    body.addView(handle, handleParams);
    Ui.gap(body, 20);
    Ui.add(body, Ui.text(activity, "找到你喜欢的声音", 24, 0xff242923, true));
    Ui.gap(body, 8);
    var aiSettings = new SecureAiSettings(activity);
    // Only picks the subtitle text, and is read once when the sheet is built.
    var onlineEnabled = aiSettings.hasKey(AiProvider.QWEN);
    Ui.add(
        body,
        Ui.text(
            activity,
            onlineEnabled
                ? "千问 TTS · qwen3-tts-flash"
                : "当前使用手机发音 · 配置千问 Key 可选在线音色",
            12,
            0xff6b716b,
            false));
    Ui.gap(body, 24);
    Ui.add(body, Ui.text(activity, "发音音色 · 20 种", 13, 0xff6b716b, false));
    // Empty action for now; the real click listener is attached further down, after refresh
    // exists.
    var voiceButton = Ui.button(activity, draft[0].label() + "  ›", false, () -> {});
    Ui.add(body, voiceButton);
    Ui.gap(body, 14);
    var speedRow = Ui.row(activity);
    speedRow.addView(
        Ui.text(activity, "播放语速", 14, 0xff242923, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    var speedLabel = Ui.text(activity, rate(draft[0].speed), 14, 0xffb65331, true);
    speedRow.addView(speedLabel);
    Ui.add(body, speedRow);
    var speed = new Slider(activity);
    speed.setValueFrom(0.75f);
    speed.setValueTo(1.25f);
    speed.setStepSize(0.05f);
    // The stored speed must lie within 0.75–1.25 and on the 0.05 grid, or the Material Slider
    // rejects the value.
    speed.setValue(draft[0].speed);
    speed.setContentDescription("发音语速，0.75 至 1.25 倍");
    Ui.add(body, speed);
    Ui.add(
        body,
        Ui.text(activity, "调慢也保持原音调；1.00× 为自然语速", 12, 0xff6b716b, false));
    Ui.gap(body, 16);
    var autoLanguage = new MaterialSwitch(activity);
    autoLanguage.setText("自动识别中英混合文本");
    autoLanguage.setTextSize(14);
    autoLanguage.setTextColor(0xff242923);
    // Only the exact string "Auto" turns the switch on; any other language shows it off.
    autoLanguage.setChecked(draft[0].language.equals("Auto"));
    Ui.add(body, autoLanguage);
    Ui.add(
        body,
        Ui.text(activity, "关闭时按英语发音，适合单词和英文句子", 12, 0xff6b716b, false));
    Ui.gap(body, 20);
    Ui.add(body, Ui.text(activity, "试听内容", 13, 0xff6b716b, false));
    var sample =
        Ui.input(activity, "输入想试听的英文");
    sample.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    sample.setText("sticker. Let's build something useful.");
    sample.setMaxLines(3);
    sample.setFilters(new InputFilter[] {new InputFilter.LengthFilter(600)});
    sample.setContentDescription("试听内容");
    Ui.add(body, sample);
    var hint =
        Ui.text(activity, "选择后点击试听；在线合成按千问账户用量计费。", 12, 0xff6b716b, false);
    Ui.gap(body, 10);
    Ui.add(body, hint);
    Ui.gap(body, 8);
    // Stops any preview still playing, so sound made with the old settings does not keep running
    // after an edit.
    Runnable refresh =
        () -> {
          speaker.stop();
          hint.setText("已调整 · 点击试听听听效果，保存后全 App 生效");
        };
    voiceButton.setOnClickListener(
        clickedView -> {
          // The dialog is rebuilt on each click, and its checked row comes from the current
          // draft's voice index.
          picker[0] =
              new MaterialAlertDialogBuilder(activity)
                  .setBackground(Ui.shape(activity, 0xfffaf9f6, 28))
                  .setTitle("选择发音音色")
                  .setSingleChoiceItems(
                      TtsProfile.LABELS,
                      draft[0].voiceIndex(),
                      (dialog, which) -> {
                        // VOICES is indexed in parallel with LABELS; language and speed carry over
                        // unchanged.
                        draft[0] =
                            new TtsProfile(
                                TtsProfile.VOICES[which],
                                draft[0].language,
                                draft[0].speed);
                        voiceButton.setText(draft[0].label() + "  ›");
                        refresh.run();
                        dialog.dismiss();
                      })
                  .setNegativeButton("关闭", null)
                  .create();
          picker[0].show();
        });
    speed.addOnChangeListener(
        (slider, value, fromUser) -> {
          // Removes float drift from the slider steps, for example 0.8500001 × 100 = 85.00001,
          // which rounds to 85 and gives 0.85.
          var rounded = Math.round(value * 100f) / 100f;
          draft[0] =
              new TtsProfile(draft[0].voice, draft[0].language, rounded);
          speedLabel.setText(rate(rounded));
          refresh.run();
        });
    autoLanguage.setOnCheckedChangeListener(
        (button, isChecked) -> {
          // Turning the switch off maps to "English", matching the caption under it.
          draft[0] =
              new TtsProfile(
                  draft[0].voice,
                  isChecked ? "Auto" : "English",
                  draft[0].speed);
          refresh.run();
        });
    // Only onTextChanged acts, so editing the sample text also stops a running preview.
    sample.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence value, int start, int before, int count) {
            refresh.run();
          }

          @Override
          public void afterTextChanged(Editable value) {}
        });
    var test = Ui.row(activity);
    Ui.equal(
        test,
        Ui.button(
            activity,
            "试听声音",
            true,
            () -> {
              // Blank or whitespace-only input marks the field with an error and skips the
              // preview.
              if (sample.getText().toString().trim().isEmpty()) {
                sample.setError("请输入试听内容");
                return;
              }
              speaker.preview(
                  sample.getText().toString().trim(),
                  draft[0],
                  message -> {
                    // Status messages that arrive after the sheet has closed are dropped instead
                    // of being written to a hidden view.
                    if (sheet.isShowing()) hint.setText(message);
                  });
            }));
    Ui.equal(
        test,
        Ui.button(
            activity,
            "停止",
            false,
            () -> {
              speaker.stop();
              hint.setText("已停止试听");
            }));
    Ui.add(body, test);
    Ui.gap(body, 8);
    Ui.add(
        body,
        Ui.button(
            activity,
            "保存发音设置",
            true,
            () -> {
              // If save throws, its message goes into the hint and the sheet stays open, so the
              // draft is kept.
              try {
                settings.save(draft[0]);
                speaker.stop();
                sheet.dismiss();
                saved.run();
              } catch (Exception error) {
                hint.setText(error.getMessage());
              }
            }));
    var links = Ui.row(activity);
    Ui.equal(
        links,
        Ui.button(
            activity,
            "恢复默认",
            false,
            () -> {
              // The slider and switch listeners fire only if those controls actually change. If
              // the speed was not 1.00 or the switch was on, the draft ends up as DEFAULT's voice
              // with speed 1.00 and language English; otherwise DEFAULT's own speed and language
              // remain.
              draft[0] = TtsProfile.DEFAULT;
              voiceButton.setText(draft[0].label() + "  ›");
              speed.setValue(1f);
              autoLanguage.setChecked(false);
              refresh.run();
            }));
    Ui.equal(
        links,
        Ui.button(
            activity,
            "千问 Key",
            false,
            () -> {
              // Dismissing first lets the dismiss listener stop playback before the key settings
              // open.
              sheet.dismiss();
              keySettings.run();
            }));
    Ui.add(body, links);
    Ui.gap(body, 12);
    Ui.add(
        body,
        Ui.text(
            activity,
            "这里设置查词发音。对话声音在「实时语音对话」中选择；练习素材使用原始录音。语速也用于手机发音。",
            11,
            0xff6b716b,
            false));
    // The column is taller than many screens, so it scrolls inside the sheet.
    var scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    scroll.addView(body);
    sheet.setContentView(scroll);
    sheet.setOnDismissListener(
        dialog -> {
          // The picker can still be open when the sheet is closed another way, so it is closed
          // here too.
          if (picker[0] != null) picker[0].dismiss();
          speaker.stop();
        });
    sheet.setOnShowListener(
        dialog -> {
          // This is the Material library's container view for the sheet; the null check skips
          // styling if it is not found.
          FrameLayout bottomSheet =
              sheet.findViewById(
                  com.google.android.material.R.id.design_bottom_sheet);
          if (bottomSheet != null) {
            bottomSheet.setBackgroundTintList(ColorStateList.valueOf(0xfffaf9f6));
            var parameters = bottomSheet.getLayoutParams();
            // Fixes the sheet at 86% of the screen height, for example 2400 px × 0.86 = 2064 px.
            parameters.height =
                (int)
                    (activity.getResources().getDisplayMetrics().heightPixels * 0.86f);
            bottomSheet.requestLayout();
            var behavior = BottomSheetBehavior.from(bottomSheet);
            // Opens fully expanded, and skipping the collapsed state makes a downward drag hide
            // the sheet rather than stop halfway.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
          }
        });
    sheet.show();
    return sheet;
  }

  private static String rate(float speed) {
    // Locale.ROOT keeps "." as the decimal separator, so 1.0 formats as "1.00×" on every device
    // locale.
    return String.format(Locale.ROOT, "%.2f×", speed);
  }
}
