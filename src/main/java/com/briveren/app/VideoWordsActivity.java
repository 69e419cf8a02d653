/*
 * Screen for picking up English words from videos: it builds its whole layout in code, offers a
 * subtitle-based route to settings, starts device-audio or microphone capture or a file import
 * through VideoAudioService, and shows the transcript for correction and lookup. User choices and
 * system results flow from onActivityResult and onRequestPermissionsResult into
 * startRecordingService or an import intent. Task progress comes back through the service's static
 * listener list, which holds this screen only between onResume and onPause, and through the
 * preferences behind taskStore. refreshUi rebuilds every visible state from those two sources, so
 * it is safe to call repeatedly.
 */
package com.briveren.app;

import app.ui.AudioSequencePlayer;
import app.ui.InsetsPaddingListener;
import app.ui.MessageSink;
import app.ui.VideoTaskStore;
import app.ui.VideoWordsTask;
import app.ui.VideoServiceConnection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * resumed is static and volatile so other components can read, from any thread, whether this
 * screen is currently in the foreground.
 */
public final class VideoWordsActivity extends AppCompatActivity implements MessageSink{public static volatile boolean resumed;
/**
 * useDeviceAudio and captureSeconds are the two capture choices; they survive rotation through
 * onSaveInstanceState and default to device audio and 60 seconds.
 */
public AudioSequencePlayer replayPlayer;public VideoTaskStore taskStore;public boolean serviceBound;public boolean useDeviceAudio=true;
/**
 * lastText mirrors the transcript last copied into resultField, and errorMessage holds a local
 * error that outranks the stored task message until a task becomes busy.
 */
public int captureSeconds=60;public String lastText="";public String errorMessage="";public TextView statusText,hintText;
public MaterialButton startCaptureButton,cancelCaptureButton,pickFileButton,replayButton,transcribeButton;public LinearLayout captureControls,transcribeLayout;
/**
 * serviceListener is added to VideoAudioService.listeners in onResume and removed in onPause and
 * onDestroy; serviceConnection is bound only between onStart and onStop.
 */
public EditText startFromField,resultField;public final VideoWordsTask serviceListener=new VideoWordsTask(this,7);public final VideoServiceConnection serviceConnection=new VideoServiceConnection(this);
/**
 * Saved state restores only the audio source and duration; the start-second field is restored
 * separately when it is created.
 */
@Override public final void onCreate(Bundle state){super.onCreate(state);taskStore=new VideoTaskStore(this);replayPlayer=new AudioSequencePlayer(this,true);if(state!=null){useDeviceAudio=state.getBoolean("device",true);captureSeconds=state.getInt("seconds",60);}
LinearLayout root=Ui.column(this);root.setBackgroundColor(0xfffaf9f6);InsetsPaddingListener insetsListener=new InsetsPaddingListener();root.setOnApplyWindowInsetsListener(insetsListener);LinearLayout header=Ui.row(this);
// Every button and chip receives a VideoWordsTask with its own code, and that code decides which
// action a click runs.
header.setPadding(Ui.dp(this,12),Ui.dp(this,4),Ui.dp(this,20),Ui.dp(this,4));header.addView(Ui.iconButton(this,"previous","返回",new VideoWordsTask(this,13)));
header.addView(Ui.text(this,"视频取词",20,0xff242923,true));Ui.add(root,header);ScrollView scroll=new ScrollView(this);scroll.setVerticalScrollBarEnabled(false);
// Height 0 with weight 1 lets the scroll view fill whatever space the header leaves.
LinearLayout content=Ui.column(this);Ui.pad(content,20);scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
Ui.add(content,Ui.text(this,"从视频里，听见新的表达。",23,0xff476858,true));Ui.gap(content,10);
Ui.add(content,Ui.text(this,"有字幕就暂停选词，没有字幕就留下一小段声音。",13,0xff6b716b,false));Ui.gap(content,22);
LinearLayout subtitle=Ui.card(this,-1);Ui.add(subtitle,Ui.text(this,"01  有字幕 · 截图选词",16,0xff242923,true));
Ui.gap(subtitle,8);Ui.add(subtitle,Ui.text(this,"在 YouTube 打开英文 CC，暂停到需要的一句。展开悬浮按钮后点 Aa，直接点字幕里的词，也能切到整句翻译。",13,0xff6b716b,false));
Ui.gap(subtitle,12);Ui.add(subtitle,Ui.button(this,"前往设置 · 跨 App 取词",false,new VideoWordsTask(this,0)));
Ui.add(content,subtitle);Ui.gap(content,16);LinearLayout capture=Ui.card(this,0xfff8eee6);
Ui.add(capture,Ui.text(this,"02  无字幕 · 听视频转写",16,0xff242923,true));
Ui.gap(capture,10);Ui.add(capture,Ui.text(this,"先开始截取，再回到视频播放需要的一段。结束后转成英文文字，校对后查词。",13,0xff6b716b,false));
Ui.gap(capture,12);ViewGroup sources=Ui.filters(this);sources.addView(Ui.filter(this,"设备声音",useDeviceAudio,new VideoWordsTask(this,1)));
sources.addView(Ui.filter(this,"外放收音",!useDeviceAudio,new VideoWordsTask(this,2)));Ui.add(capture,sources);
Ui.add(capture,Ui.text(this,"设备声音需要系统授权；外放收音使用麦克风，请外放视频并靠近手机。",12,0xff6b716b,false));Ui.gap(capture,10);
// One chip per allowed duration; only the chip equal to captureSeconds starts selected, so a saved
// value of 120 preselects the third chip.
ViewGroup duration=Ui.filters(this);for(int seconds:new int[]{30,60,120}){duration.addView(Ui.filter(this,seconds+" 秒",captureSeconds==seconds,()->captureSeconds=seconds));}
Ui.add(capture,duration);Ui.gap(capture,10);startCaptureButton=(MaterialButton)Ui.button(this,"开始截取视频声音",true,new VideoWordsTask(this,3));Ui.add(capture,startCaptureButton);
captureControls=Ui.column(this);MaterialButton end=(MaterialButton)Ui.button(this,"结束截取",true,new VideoWordsTask(this,4));Ui.add(captureControls,end);
MaterialButton returnVideo=(MaterialButton)Ui.button(this,"回到视频继续播放",false,new VideoWordsTask(this,5));Ui.add(captureControls,returnVideo);Ui.add(capture,captureControls);
statusText=Ui.text(this,"",13,0xff242923,false);Ui.gap(capture,10);Ui.add(capture,statusText);
cancelCaptureButton=(MaterialButton)Ui.button(this,"取消当前任务",false,new VideoWordsTask(this,6));Ui.add(capture,cancelCaptureButton);Ui.add(content,capture);
Ui.gap(content,16);LinearLayout import_=Ui.card(this,0xffffffff);Ui.add(import_,Ui.text(this,"也可以导入音频或手机录屏",15,0xff242923,true));
Ui.gap(import_,8);Ui.add(import_,Ui.text(this,"视频禁止内录时，可尝试手机自带录屏后导入。按上方时长提取一段声音，不发送视频画面。",12,0xff6b716b,false));
Ui.gap(import_,12);startFromField=Ui.input(this,"从第几秒开始，默认 0");startFromField.setInputType(InputType.TYPE_CLASS_NUMBER);
// The five-character filter only limits digits; the real 0 to 86400 range is checked when the file
// result arrives.
startFromField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});startFromField.setText(state!=null?state.getString("from","0"):"0");Ui.add(import_,startFromField);
Ui.gap(import_,10);pickFileButton=(MaterialButton)Ui.button(this,"选择音频 / 录屏文件",false,new VideoWordsTask(this,8));Ui.add(import_,pickFileButton);Ui.add(content,import_);Ui.gap(content,18);
LinearLayout actions=Ui.row(this);replayButton=(MaterialButton)Ui.button(this,"回听本段",false,new VideoWordsTask(this,9));transcribeButton=(MaterialButton)Ui.button(this,"转成英文文字",true,new VideoWordsTask(this,10));
Ui.equal(actions,replayButton);Ui.equal(actions,transcribeButton);Ui.add(content,actions);hintText=Ui.text(this,"",12,0xff6b716b,false);
hintText.setVisibility(View.GONE);Ui.add(content,hintText);Ui.gap(content,8);Ui.add(content,Ui.text(this,"点击「转成英文文字」才将本段音频发送千问，使用你配置的千问语音 Key 并按账户用量计费。转写后，查词沿用现有免费翻译或大模型配置。",12,0xff6b716b,false));
Ui.gap(content,20);transcribeLayout=Ui.column(this);Ui.add(transcribeLayout,Ui.text(this,"转写文本",17,0xff242923,true));
Ui.gap(transcribeLayout,8);Ui.add(transcribeLayout,Ui.text(this,"可先校对识别结果，再查词或翻译整句。",12,0xff6b716b,false));
Ui.gap(transcribeLayout,12);resultField=Ui.input(this,"英文转写结果");resultField.setMinLines(4);resultField.setMaxLines(10);
// The transcript is capped at 12000 characters.
resultField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);resultField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});
Ui.add(transcribeLayout,resultField);Ui.gap(transcribeLayout,12);Ui.add(transcribeLayout,Ui.button(this,"从文字里取词 / 翻译整句",true,new VideoWordsTask(this,11)));
Ui.add(content,transcribeLayout);Ui.gap(content,16);Ui.add(content,Ui.textButton(this,"清除本段音频与文字",new VideoWordsTask(this,12)));
Ui.gap(content,20);Ui.add(content,Ui.text(this,"一次最多 2 分钟，只保留最近一段。截取期间系统会显示录音/共享状态，结束即释放；没有常驻录制。字幕、自动转写及内录是否可用，由视频和手机系统决定。",11,0xff6b716b,false));
// refreshUi runs once the views exist so the first frame already reflects any task the service is
// running.
setContentView(root);root.requestApplyInsets();refreshUi();}
/**
 * Request 72 carries the screen-capture consent; its result intent is forwarded as the consent
 * extra, and a cancel or missing intent only shows an error.
 */
@Override public final void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==72){if(result==RESULT_OK&&data!=null)startRecordingService(data);else showError("已取消系统授权，没有开始截取。可以重试或使用外放收音。");}
else if(request==73&&result==RESULT_OK&&data!=null&&data.getData()!=null){try{int from=startFromField.getText().toString().trim().isEmpty()?0:Integer.parseInt(startFromField.getText().toString().trim());
// A blank field means second 0, and a value outside 0 to 86400 is forced into the same catch as a
// parse failure. For example, "90000" shows the import error and starts nothing. Playback stops
// before the import starts.
if(from<0||from>86400)throw new NumberFormatException();replayPlayer.stop();startForegroundService(new Intent(this,VideoAudioService.class).setAction("video.import")
.putExtra("uri",data.getData()).putExtra("from",from).putExtra("seconds",captureSeconds).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));}catch(Exception e){showError("文件未能导入，请检查起始秒数或重新选择文件。");}}}
/**
 * Only the live permission state is checked, not the results array, so a permission granted
 * earlier also continues.
 */
@Override public final void onRequestPermissionsResult(int request,String[] permissions,int[] results){super.onRequestPermissionsResult(request,permissions,results);
// Request 71 continues to the screen-capture step only when recording permission is held.
if(request==71){if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)requestScreenCapture();else showError("没有录音权限，未开始截取。仍可导入本机文件或使用字幕截图取词。");}}
/**
 * The bind result is kept so onStop unbinds only a connection that actually bound.
 */
@Override public final void onStart(){super.onStart();serviceBound=bindService(new Intent(this,VideoAudioService.class),serviceConnection,BIND_AUTO_CREATE);}
/**
 * The listener is registered before notifyListeners so this screen also receives the current state
 * immediately.
 */
@Override public final void onResume(){super.onResume();resumed=true;VideoAudioService.listeners.add(serviceListener);refreshUi();VideoAudioService.notifyListeners();}
/**
 * Manual corrections to a finished transcript are saved on leaving, but only while the stored
 * state is "complete" and the field is not blank.
 */
@Override public final void onPause(){resumed=false;if(resultField!=null&&"complete".equals(taskStore.prefs.getString("state","idle"))&&!resultField.getText().toString().trim().isEmpty())taskStore.saveText(resultField.getText().toString());
// Listeners are notified after deregistration and after resumed is cleared, so they see this
// screen as gone.
VideoAudioService.listeners.remove(serviceListener);replayPlayer.stop();VideoAudioService.notifyListeners();super.onPause();}
@Override public final void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putBoolean("device",useDeviceAudio);out.putInt("seconds",captureSeconds);out.putString("from",startFromField.getText().toString());}
@Override public final void onStop(){if(serviceBound){unbindService(serviceConnection);serviceBound=false;}super.onStop();}@Override public final void onDestroy(){replayPlayer.stop();VideoAudioService.listeners.remove(serviceListener);super.onDestroy();}
/**
 * Microphone capture needs no projection consent and goes straight to the service with a null
 * consent.
 */
public final void requestScreenCapture(){try{if(useDeviceAudio){MediaProjectionManager manager=getSystemService(MediaProjectionManager.class);
// From API 34 the consent intent is built with a default-display configuration; older versions use
// the plain intent.
Intent intent=Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE?manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()):manager.createScreenCaptureIntent();
startActivityForResult(intent,72);}else startRecordingService(null);}catch(Exception exception){showError("无法申请设备声音权限，可使用外放收音或导入文件。");}}
/**
 * Both capture sources use the "video.record" action; the device flag and duration tell the
 * service which to run.
 */
public final void startRecordingService(Intent consent){try{Intent service=new Intent(this,VideoAudioService.class).setAction("video.record")
.putExtra("device",useDeviceAudio).putExtra("seconds",captureSeconds);
// A failure to start the foreground service becomes a visible error instead of a crash.
if(consent!=null)service.putExtra("consent",consent);startForegroundService(service);}catch(Exception exception){showError("截取未能启动，请留在本页重试或导入文件。");}}
/**
 * Storing the message keeps it on screen across later refreshes, until a busy task clears it.
 */
public final void showError(String message){errorMessage=message;statusText.setText(message);}
/**
 * Replay reports ("正在准备音频…", "播放中 · 1.0×", "播放完成" or a failure) show in the line under the
 * replay and transcribe row.
 */
@Override public final void display(String message){hintText.setText(message);hintText.setVisibility(View.VISIBLE);}
/**
 * The early return covers calls made before views exist or after destruction, because listener
 * callbacks can arrive at any time.
 */
public final void refreshUi(){if(statusText==null||isDestroyed())return;boolean busy=VideoAudioService.isBusy();
// A running task clears any local error so the service's progress text replaces it.
VideoAudioService service=VideoAudioService.instance;boolean recording=service!=null&&service.capture.session!=null;if(busy)errorMessage="";
// If the stored state says a task is running but the service is idle, the task was interrupted.
// For example, state "importing" with no busy service is rewritten to an error whose message says
// existing audio can still be transcribed.
String state=taskStore.prefs.getString("state","idle");if(!busy&&("recording".equals(state)||"importing".equals(state)||"transcribing".equals(state)))taskStore.setState("error","上次音频任务已中断，可以重新开始；已有本机音频仍可转写。");
// Status priority is live recording time, then the local error, then the stored task message.
statusText.setText(recording?"正在截取 · "+VideoAudioService.elapsedSeconds()+" 秒。可回到视频，点击悬浮控制或通知结束。":!errorMessage.isEmpty()?errorMessage:taskStore.prefs.getString("message",""));
startCaptureButton.setVisibility(recording?View.GONE:View.VISIBLE);startCaptureButton.setEnabled(!busy);pickFileButton.setEnabled(!busy);startFromField.setEnabled(!busy);
captureControls.setVisibility(recording?View.VISIBLE:View.GONE);cancelCaptureButton.setVisibility(busy?View.VISIBLE:View.GONE);
// Replay and transcription need stored audio and no running task.
boolean hasAudio=taskStore.hasAudio();replayButton.setEnabled(hasAudio&&!busy);transcribeButton.setEnabled(hasAudio&&!busy);
// The field is overwritten only when the stored text changes, so edits the user has not saved
// survive periodic refreshes.
transcribeButton.setText(taskStore.prefs.getString("text","").isEmpty()?"转成英文文字":"重新转写本段");String saved=taskStore.prefs.getString("text","");if(!saved.equals(lastText)){lastText=saved;resultField.setText(saved);}
// The transcript section stays hidden until some text has been stored.
transcribeLayout.setVisibility(saved.isEmpty()?View.GONE:View.VISIBLE);}
}
