/*
 * Kind of traffic an Integration-annotated method handles: MTs, charges or MOs.
 */
package com.torvator.dependencedb.annotation;

public enum IntegrationName {
    MTS, CHARGES, MOS
}
