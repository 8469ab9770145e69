package com.solroria.taskstodo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TaskDatabase db = TaskDatabase.getInstance(context);

    private static Date date(int day, int hour) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2030, Calendar.MARCH, day, hour, 0);
        return calendar.getTime();
    }

    @Test
    public void repeatingTaskMarkedDoneKeepsADoneCopyAndMovesToItsNextDueDate() {
        final Task2 task = new Task2();
        task.setTitle("Water plants");
        task.setRepetition("every 2 days relative to due date");
        task.setDue(date(10, 9));
        TaskNotifier.changeState(context, task, TaskState.DONE);
        assertTrue(db.updateTask(context, task));

        final List<Task2> tasks = db.queryAllTasks().readAllTasks(true);
        assertEquals(2, tasks.size());
        final Task2 next = db.findTask(task.getId());
        assertEquals(TaskState.TODO, next.getState());
        assertNull(next.getCompleted());
        assertEquals(date(12, 9), next.getDue());
        final Task2 done = tasks.get(0).getId().equals(task.getId()) ? tasks.get(1) : tasks.get(0);
        assertEquals(TaskState.DONE, done.getState());
        assertNull(done.getRepetition());
        assertEquals(date(10, 9), done.getDue());
    }

    @Test
    public void savingADefaultCategoryTakesTheFlagFromTheOthers() {
        final Task category = new Task("Garden");
        category.setDefaultCategory(true);
        assertTrue(db.updateCategory(context, category));
        assertEquals("Garden", DatabaseHelper.queryString("SELECT group_concat(A_NAME) FROM T_CATEGORY WHERE A_DEFAULTCATEGORY = 1"));
    }
}
