/*
 * Declares an empty final class with no members.
 */
package com.sysalio.okuloskopsms.exams;

public final class ExamsUtils {
}
