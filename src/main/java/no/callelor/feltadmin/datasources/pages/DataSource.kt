package no.callelor.feltadmin.datasources.pages

/** Stand-in for the app's page data source; PageItemBuilder only takes it. */
class DataSource
