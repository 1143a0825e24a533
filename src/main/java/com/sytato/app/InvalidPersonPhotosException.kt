/*
 * Thrown when photos lack a detected full person, carrying failing angles and validation results.
 */
package com.sytato.app

class InvalidPersonPhotosException(
    val invalidAngles: List<String>,
    val validations: List<PhotoValidation>
) : Exception("A recognizable full person was not detected in: ${invalidAngles.joinToString()}")
