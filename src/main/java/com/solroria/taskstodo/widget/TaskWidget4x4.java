package com.solroria.taskstodo.widget;

/**
 * The classic task-list widget of size 4x4; TaskWidget reads the size from this class name.
 */
public class TaskWidget4x4 extends TaskWidget {
}
