package de.pelrivo.webapp.library.datasources;

/**
 * The library's database setup: DatabaseConfig's defaults.
 */
public class KonsoleDatabaseConfig implements DatabaseConfig {
}
