package com.talsatra.integration.core.function;

import com.talsatra.integration.core.module.CoreModule;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.common.collect.Lists;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the functions whose dependencies are injected: builds the object graph of {@link CoreModule} plus the
 * connector's module (and any extra modules) and injects this function. Also records the usage metrics of every
 * connector.
 *
 * @param <T> the connector's module
 */
public abstract class BaseModuleFunction<T> {

  private static final String METRIC_KEY_FORMAT = "connector.execution.%s.%s";

  protected CoreModule coreModule = new CoreModule();

  protected BaseModuleFunction(T module, Object... modules) {
    List<Object> connectorModules = Lists.newArrayList((Object) module);
    if (modules != null) {
      connectorModules.addAll(Arrays.asList(modules));
    }
    ObjectGraph.create(coreModule).plus(connectorModules.toArray()).inject(this);
  }

  public static void recordCmisFunctionMetric(String functionName) {
    recordMetric("cmis", functionName);
  }

  public static void recordDynamicsFunctionMetric(String functionName) {
    recordMetric("dynamics", functionName);
  }

  public static void recordSalesforceFunctionMetric(String functionName) {
    recordMetric("salesforce", functionName);
  }

  public static void recordSiebelFunctionMetric(String functionName) {
    recordMetric("siebel", functionName);
  }

  private static void recordMetric(String system, String functionName) {
    ProductMetricsAggregatedDataCollector.recordData(String.format(METRIC_KEY_FORMAT, system, functionName));
  }
}
