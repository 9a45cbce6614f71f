/*
 * Declares an empty final class with no fields or methods, so it holds no state and offers nothing
 * to call.
 */
package com.calbetro.zagolive.network.model;

public final class ApiModels$ApiError$$ExternalSyntheticBackport0 {}
