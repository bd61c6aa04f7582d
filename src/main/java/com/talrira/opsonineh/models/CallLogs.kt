package com.talrira.opsonineh.models

/**
 * Has no properties; MainActivity only keeps an empty list of it.
 */
class CallLogs{
}
