package com.solroria.taskstodo.widget;

/**
 * The classic task-list widget of size 2x2; TaskWidget reads the size from this class name.
 */
public class TaskWidget2x2 extends TaskWidget {
}
