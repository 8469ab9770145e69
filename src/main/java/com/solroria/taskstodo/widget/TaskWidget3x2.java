package com.solroria.taskstodo.widget;

/**
 * The classic task-list widget of size 3x2; TaskWidget reads the size from this class name.
 */
public class TaskWidget3x2 extends TaskWidget {
}
