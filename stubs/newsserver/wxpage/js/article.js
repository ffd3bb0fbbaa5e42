// The article pages' script: marks the page as scripted, for the stylesheet.
document.documentElement.className += ' js';
