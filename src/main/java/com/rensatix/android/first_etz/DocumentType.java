/*
 * Three document kinds: PDF, image or web page.
 */
package com.rensatix.android.first_etz;

enum DocumentType
{
    PDF, IMAGE, WEB_PAGE;
}
