package COM.Valvavel.FitMiss;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionScratchTest {
	@Test
	public void shots() {
		TestSupport.server();
		QuestionTest t = new QuestionTest();
		t.setUp();
		String me = t.login();
		String other = t.otherUser();
		String tid = QuestionTest.ask(other, "减肥问答", "求助一下" + other, "吃什么<b>早餐</b>好？");
		QuestionTest.reply(me, tid, "燕麦");
		QuestionHome board = QuestionTest.board();
		StartTest.screen(board, "q-home");
		QuestionTest.tap(board, 0);
		QuestionContent c = QuestionTest.next(board, QuestionContent.class);
		QuestionTest.loaded(c);
		StartTest.screen(c, "q-content");
		QuestionTest.click(board, R.id.addQuestionButton);
		QuestionAdd add = QuestionTest.next(board, QuestionAdd.class);
		StartTest.screen(add, "q-add");
		QuestionTest.click(c, R.id.addQuestionButton);
		QuestionReply r = QuestionTest.next(c, QuestionReply.class);
		StartTest.screen(r, "q-reply");
		QuestionNotice n = Robolectric.buildActivity(QuestionNotice.class).setup().get();
		QuestionTest.loaded(n);
		StartTest.screen(n, "q-notice");
	}
}
