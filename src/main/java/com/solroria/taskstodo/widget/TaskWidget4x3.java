package com.solroria.taskstodo.widget;

/**
 * The classic task-list widget of size 4x3; TaskWidget reads the size from this class name.
 */
public class TaskWidget4x3 extends TaskWidget {
}
