// Stand-in for the host platform's usage statistics of the IDE lifecycle; it collects nothing.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
