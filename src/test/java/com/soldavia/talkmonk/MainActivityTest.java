/*
 * Robolectric tests that drive MainActivity through its text-to-speech lifecycle and check what
 * the user would see and hear. The helpers build up the same sequence each time. start() launches
 * the activity. engine() answers its voice-data check and calls onInit. ready() also finishes the
 * greeting and waits out the buttons' delay. jokeTold() then plays one joke to its end. The order
 * matters: the TextToSpeech instance that engine() reads from the shadow exists only after the
 * check result is delivered, so no test can reach it sooner.
 */
package com.soldavia.talkmonk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views,
	 * listeners and pending voice-data request already exist when this returns.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Plays the engine: the data check passes, then onInit reports the given status. */
	private static ShadowTextToSpeech engine(MainActivity a, int status) {
		// The result is matched to the activity's outstanding ACTION_CHECK_TTS_DATA request. A
		// PASS answer is what makes the activity build its engine.
		shadowOf(a).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow never initialises on its own, so onInit is fired by hand with the status the
		// test wants.
		tts.getOnInitListener().onInit(status);
		return tts;
	}

	/** Greeting spoken and finished, and the buttons' 2 s have passed. */
	private static ShadowTextToSpeech ready(MainActivity a) throws InterruptedException {
		ShadowTextToSpeech tts = engine(a, TextToSpeech.SUCCESS);
		tts.getUtteranceProgressListener().onDone("you_utterance_id");
		// This is a real wall-clock sleep, not a looper idle. The 200 ms beyond the 2 s keeps the
		// button gate from racing the assertions that follow.
		Thread.sleep(2200);
		return tts;
	}

	/** A started activity whose monkey has told a joke and finished speaking it. */
	private static MainActivity jokeTold() throws InterruptedException {
		MainActivity a = start();
		ShadowTextToSpeech tts = ready(a);
		a.btnSwitch.performClick();
		// Ending the joke's utterance frees the buttons, so share and copy act on a told joke.
		tts.getUtteranceProgressListener().onDone("you_utterance_id");
		return a;
	}

	private static int frame(MainActivity a, int i) {
		AnimationDrawable anim = (AnimationDrawable) a.imagenMono.getBackground();
		// This gives the drawable resource the i-th frame was inflated from, so tests compare
		// frames by resource id.
		return shadowOf(anim.getFrame(i)).getCreatedFromResId();
	}

	private static Animation lastAnimation(MainActivity a) {
		// This throws if nothing was ever started on the image view; callers rely on at least one
		// animation being present.
		List<Animation> started = shadowOf(a.imagenMono).getAnimations();
		return started.get(started.size() - 1);
	}

	private static void everyButtonOnlyShakes(MainActivity a) {
		for (View b : Arrays.asList(a.btnSwitch, a.btnSwitch2, a.btnSwitch3, a.btnSwitch4)) {
			// The list is cleared before each click so that lastAnimation reflects only that
			// click. A TranslateAnimation is the shake that blocked buttons play.
			shadowOf(a.imagenMono).clearAnimations();
			b.performClick();
			assertTrue(lastAnimation(a) instanceof TranslateAnimation);
		}
	}

	private static String clipboard(MainActivity a) {
		// This assumes a clip was already set; hasPrimaryClip() is the check for the empty case.
		return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static String shown(MainActivity a) {
		return ((TextView) a.findViewById(R.id.txtText)).getText().toString();
	}

	@Test
	public void startOpensScreenAndChecksVoiceData() {
		MainActivity a = start();
		IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// The first for-result launch is the data check, under request code 291.
		assertEquals(291, check.requestCode);
		assertTrue(lastAnimation(a) instanceof AnimationSet);
		// The monkey has no background while the entry AnimationSet runs. It gains mono1 only
		// after 2 s of main-looper time.
		assertNull(a.imagenMono.getBackground());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.mono1, shadowOf(a.imagenMono.getBackground()).getCreatedFromResId());
	}

	@Test
	public void dataCheckCreatesEngineOrAsksToInstallVoices() {
		MainActivity a = start();
		shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		// A FAIL answer sends the user to install voices and creates no engine at all.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(a).getNextStartedActivity().getAction());
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		// A fresh activity is used so the success path starts from a clean state.
		ShadowTextToSpeech tts = engine(start(), TextToSpeech.SUCCESS);
		assertTrue(tts.getOnInitListener() instanceof MainActivity);
		assertNotNull(tts.getUtteranceProgressListener());
	}

	@Test
	public void engineReadyGreetsInSpanishAndTalks() {
		MainActivity a = start();
		ShadowTextToSpeech tts = engine(a, TextToSpeech.SUCCESS);
		// The locale is built from three-letter codes, and the engine is expected to report
		// exactly these.
		assertEquals(new Locale("spa", "MEX"), tts.getCurrentLanguage());
		assertEquals(1, tts.getSpokenTextList().size());
		// No '#' is left in the greeting, so its variants were resolved through spin before
		// speaking.
		assertFalse(tts.getLastSpokenText().contains("#"));
		// The shadow exposes no pitch or rate getters, so the private params bundle is read by
		// reflection.
		Bundle params = ReflectionHelpers.getField(
				ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		assertEquals(220, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertTrue(lastAnimation(a) instanceof ScaleAnimation);
		// Talking is a four-frame AnimationDrawable whose first frame is the large speaking
		// monkey.
		assertEquals(4, ((AnimationDrawable) a.imagenMono.getBackground()).getNumberOfFrames());
		assertEquals(R.drawable.mono1_habla_grande, frame(a, 0));
		assertNull(ShadowToast.getTextOfLatestToast());

		MainActivity b = start();
		// Even with ERROR the greeting is still queued once, and the failure is shown as a toast.
		ShadowTextToSpeech failed = engine(b, TextToSpeech.ERROR);
		assertEquals("Algo falla en tu terminal :(", ShadowToast.getTextOfLatestToast());
		assertEquals(1, failed.getSpokenTextList().size());
	}

	@Test
	public void buttonsOnlyShakeUntilAliveAndWhileTalking() throws InterruptedException {
		MainActivity a = start();
		// This drains the data-check launch from the started-activities queue, so the null check
		// further down reflects only what the button clicks started.
		shadowOf(a).getNextStartedActivity();
		ShadowTextToSpeech tts = engine(a, TextToSpeech.SUCCESS);
		tts.getUtteranceProgressListener().onDone("you_utterance_id");
		// Before the 2 s have passed, all four buttons only shake.
		everyButtonOnlyShakes(a);
		Thread.sleep(2200);
		a.btnSwitch.performClick();
		assertEquals(2, tts.getSpokenTextList().size());
		// While the joke is being spoken, every button again only shakes. The spoken count stays
		// at 2: the greeting plus the joke.
		everyButtonOnlyShakes(a);
		assertEquals(2, tts.getSpokenTextList().size());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.getSystemService(ClipboardManager.class).hasPrimaryClip());
	}

	@Test
	public void volumeBarSetsMusicVolume() {
		MainActivity a = start();
		AudioManager audio = a.getSystemService(AudioManager.class);
		SeekBar bar = a.findViewById(R.id.volbar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
		// Moving the bar fires its listener, which writes the music stream volume straight through
		// AudioManager.
		bar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void playTellsAJokeAndRepeatSaysItAgain() throws InterruptedException {
		MainActivity a = start();
		ShadowTextToSpeech tts = ready(a);
		a.btnSwitch2.performClick();
		// Repeat with no joke told yet speaks and shows a fixed placeholder instead.
		assertEquals("No hay chistes para repetir", tts.getLastSpokenText());
		assertEquals("No hay chistes para repetir", shown(a));
		tts.getUtteranceProgressListener().onDone("you_utterance_id");

		a.btnSwitch.performClick();
		String joke = tts.getLastSpokenText();
		assertTrue(Arrays.asList(a.list).contains(joke));
		assertEquals(joke, shown(a));
		assertTrue(lastAnimation(a) instanceof ScaleAnimation);
		assertEquals(R.drawable.mono1_habla_grande, frame(a, 0));
		tts.getUtteranceProgressListener().onDone("you_utterance_id");

		((TextView) a.findViewById(R.id.txtText)).setText("");
		a.btnSwitch2.performClick();
		assertEquals(4, tts.getSpokenTextList().size());
		assertEquals(joke, tts.getLastSpokenText());
		assertEquals(joke, shown(a));
	}

	@Test
	public void shareOpensChooserAndCopies() throws InterruptedException {
		MainActivity a = jokeTold();
		a.btnSwitch3.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Compartir el chiste...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// The typed getParcelableExtra overload needs API 33 or later, which the Robolectric SDK
		// in use must provide.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(shown(a), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(shown(a), clipboard(a));
		// Share and copy both switch the monkey to a left-facing animation.
		assertEquals(R.drawable.mono1_left, frame(a, 0));
	}

	@Test
	public void copyPutsJokeOnClipboard() throws InterruptedException {
		MainActivity a = jokeTold();
		a.btnSwitch4.performClick();
		assertEquals(shown(a), clipboard(a));
		assertEquals("¡Chiste Copiado al Portapapeles!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.mono1_left, frame(a, 0));
	}

	@Test
	public void speechEndOrErrorLaughsAndFreesButtons() throws InterruptedException {
		MainActivity a = start();
		ShadowTextToSpeech tts = ready(a);
		// The idle talking animation ends on the plain mono1 frame.
		assertEquals(R.drawable.mono1, frame(a, ((AnimationDrawable) a.imagenMono.getBackground()).getNumberOfFrames() - 1));
		a.btnSwitch.performClick();
		// An error is handled like a finished utterance: the laugh animation ends on the laughing
		// frame and then mono1.
		tts.getUtteranceProgressListener().onError("you_utterance_id");
		AnimationDrawable laugh = (AnimationDrawable) a.imagenMono.getBackground();
		int n = laugh.getNumberOfFrames();
		assertEquals(R.drawable.mono1_risa, frame(a, n - 2));
		assertEquals(R.drawable.mono1, frame(a, n - 1));
		a.btnSwitch.performClick();
		// Three utterances so far: the greeting, the joke, and the joke played after the error
		// freed the buttons.
		assertEquals(3, tts.getSpokenTextList().size());

		// A phone's engine calls back on its own thread; the monkey changes on the main thread.
		Thread engineThread = new Thread(() -> tts.getUtteranceProgressListener().onDone("you_utterance_id"));
		engineThread.start();
		engineThread.join();
		// Right after the background-thread callback the four-frame talking animation is still
		// set. The change is only posted to the main looper, and the next line runs it.
		assertEquals(4, ((AnimationDrawable) a.imagenMono.getBackground()).getNumberOfFrames());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.mono1, frame(a, ((AnimationDrawable) a.imagenMono.getBackground()).getNumberOfFrames() - 1));
		a.btnSwitch.performClick();
		// After the looper ran the posted change, play is accepted again and speaks a fourth time.
		assertEquals(4, tts.getSpokenTextList().size());
	}

	@Test
	public void spinPicksEachVariant() {
		Set<String> seen = new HashSet<>();
		// With three variants, the chance that one is never drawn in 200 tries is about
		// 3·(2/3)^200, which is negligible.
		for (int i = 0; i < 200; i++) {
			seen.add(MainActivity.spin("a#b#c"));
		}
		assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), seen);
		// Text without '#' comes back unchanged.
		assertEquals("sin variantes", MainActivity.spin("sin variantes"));
	}
}
