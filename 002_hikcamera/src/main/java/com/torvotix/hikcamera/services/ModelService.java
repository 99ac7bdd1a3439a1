/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torvotix.hikcamera.services;

class ModelService {
}
