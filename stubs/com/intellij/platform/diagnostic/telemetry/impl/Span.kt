// Stand-in for the host platform's span helper: runs the action inside a span of that name.
package com.intellij.platform.diagnostic.telemetry.impl

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.StatusCode

inline fun <T> span(name: String, action: () -> T): T {
  val span = GlobalOpenTelemetry.getTracer("platform").spanBuilder(name).startSpan()
  try {
    return action()
  }
  catch (e: Throwable) {
    span.setStatus(StatusCode.ERROR)
    throw e
  }
  finally {
    span.end()
  }
}
